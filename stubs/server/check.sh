#!/bin/sh
# Standalone check of the stand-in for the app's content service: compiles it into target/check-server,
# starts it on 127.0.0.1:18765 with the corpus in stubs/server/corpus, asks it a few questions, stops it.
set -e
cd "$(dirname "$0")"
M2=$HOME/.m2/repository
CP=$M2/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar:$M2/org/xerial/sqlite-jdbc/3.53.4.0/sqlite-jdbc-3.53.4.0.jar
OUT=../../target/check-server
mkdir -p $OUT
javac -d $OUT -cp $CP contentservice/*.java
java -cp $OUT:$CP contentservice.ContentServer 18765 corpus &
PID=$!
trap 'kill $PID' EXIT
sleep 4
B=http://127.0.0.1:18765
M=$B/mobl-content/com.syvirex.dmp/4
curl -s -X POST -H 'Content-type: application/json' \
    -d '{"environment":{"contentid":"dha","storage-option":"complete"},"request":{"custids":[]}}' $M/updates; echo
curl -s -X POST -d '{"environment":{"contentid":"dha","content-version":"20261102T080000Z","storage-option":"complete"},"request":{"custids":[]}}' $M/updates; echo
curl -s -X POST -d '{"environment":{"contentid":"dha"}}' $M/content-sizes; echo
curl -s -X POST -d '{"environment":{"contentid":"dha"},"request":{"contentid":"dha"}}' $M/topic-changes; echo
curl -s -o /dev/null -w 'document: %{http_code} %{content_type} %{size_download} bytes\n' \
    -X POST -d '{"environment":{"contentid":"dha"},"request":{"document-id":16777319}}' $M/document
curl -s $B/miscellaneous/com.syvirex.dmp/1/latest-version/android; echo
curl -s $B/syvirex/com.syvirex.dmp/3/cldtoken; echo
curl -s -X POST -d '{"request":{"token":"nobody","type":"access-link","device-id":"d"}}' $B/syvirex/com.syvirex.dmp/4/validate-login-token; echo
curl -s -o $OUT/dmpremier.db -w 'full db: %{http_code} %{size_download} bytes\n' $B/files/dha/20261201T093000Z/dmpremier.db
md5sum $OUT/dmpremier.db
# Online services (OnlineServices): an unsigned test token is enough; its "sub" is the account.
b64() { printf '%s' "$1" | base64 | tr -d '=\n' | tr '/+' '_-'; }
TOK=$(b64 '{"alg":"none"}').$(b64 '{"sub":"check|alice","scope":"openid search:dha-extra","https://dhgateway.com/token":{"currentProfId":"cust-no-endo.main.pf1"}}').x
A="Authorization: Bearer $TOK"
curl -s -H "$A" -X POST -d '{"query":"score","fields":["title","type","description"],"sort":"relevancy","aggregations":["specialties","populations","categoryPath"],"filters":{"categoryPaths":["Cardiology","Calculators"]}}' "$B/medsapi/1/search?page=1"; echo
curl -s -H "$A" "$B/medsapi/1/search?term=atrial%20fibrillation"; echo
curl -s -H "$A" "$B/medsapi/1/search?term=fibrillation&types=image&content=true"; echo
curl -s -H "$A" "$B/medsapi/1/completions?query=atrial%20fi"; echo
curl -s -H "$A" "$B/medsapi/1/completions?term=met&domains=dha"; echo
curl -s -H "$A" -X POST -d '{"topicId":"dha:t900001","selectedOption":"FOLLOW_NO_EMAIL"}' $B/bookmarks; echo
curl -s -H "$A" -X POST -d '{"topicId":"dha:t900002","selectedOption":"FOLLOW_NO_EMAIL"}' $B/bookmarks; echo
curl -s -H "$A" -X DELETE -d '{"topicId":"dha:t900001"}' $B/bookmarks; echo
curl -s -H "$A" $B/bookmarks; echo
curl -s -H "$A" -X POST -d '{"items":[{"article":{"id":"T900001","title":"Atrial Fibrillation","section":{"title":""}},"eventType":"OPEN_ITEM","prevSearchTerm":"","timestamp":"2026-12-12T05:00:00Z"}]}' $B/history; echo
curl -s -H "$A" "$B/history?limit=40"; echo
curl -s -H "$A" -X POST -d '[{"eventType":"OPEN_ITEM","itemId":"DHA:T900004","itemName":"Pneumonia","userLocalTime":"2026-12-12T05:20:00Z"}]' $B/history; echo
curl -s -H "$A" "$B/history?limit=40"; echo
curl -s -H "$A" $B/category-exclusions; echo
curl -s -H "$A" $B/custom-documents; echo
curl -s -H "$A" $B/custom-documents/CS-0002; echo
curl -s -H "$A" $B/topic-notes/T900001; echo
curl -s -o /dev/null -w 'topic note if-modified-since: %{http_code}\n' -H "$A" -H 'If-Modified-Since: Thu, 03 Dec 2026 08:15:01 GMT' $B/topic-notes/T900001
curl -s -H "$A" $B/cme/credits; echo
curl -s -H "$A" -X POST $B/cme/claim; echo
curl -s -o /dev/null -w 'cme about: %{http_code} %{content_type}\n' $B/cme/about
curl -s -w ' %{http_code}\n' $B/network/1/login
MMX=$(curl -s -H "$A" "$B/medsapi/1/trusted-app-token?tokenConsumer=mmx&expirationInSeconds=3600"); echo "$MMX"
JWS=$(echo "$MMX" | sed 's/.*"token":"\([^"]*\)".*/\1/')
curl -s "$B/widget/?jws=$JWS&q=anticoagulation" | grep onclick
curl -s -H "$A" $B/widget/mmx/t900001; echo
curl -s "$B/tools/drug-interactions?drug=metformin&drug=alcohol" | grep '<li'
curl -s -o /dev/null -w 'help: %{http_code} %{size_download} bytes\n' $B/help/
curl -s $B/topics/T900002 | grep '<p'
curl -s -X POST --data-urlencode v=2 --data-urlencode client=k --data-urlencode 'e=[{"event_type":"Topic - viewed"}]' --data-urlencode upload_time=1 $B/amplitude; echo
