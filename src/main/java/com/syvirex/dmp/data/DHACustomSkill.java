package com.syvirex.dmp.data;

import android.text.TextUtils;

/**
 * A custom skill page, parsed with Gson from the document a custom document's URL serves
 * ({"id": .., "title": .., "text": <HTML body>}) and shown in the article shell.
 */
public class DHACustomSkill {
    public String id;
    public String title;
    /** The page body, as HTML. */
    public String text;

    /**
     * @return a complete HTML page for the skill, titled with its title and holding its body.
     */
    public String toHTML() {
        // The title is escaped because it is placed inside the title element. A null title or body
        // becomes empty.
        String pageTitle = title != null ? TextUtils.htmlEncode(title) : "";
        // The body is inserted unescaped because it is already HTML.
        String body = text != null ? text : "";
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + pageTitle + "</title>\n</head>\n<body>\n" + body + "\n</body>\n</html>";
    }
}
