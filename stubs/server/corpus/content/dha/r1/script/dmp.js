// Reader page functions called by the app; sections are the h2 elements with an id.
function sectionList() {
    var list = [], heads = document.querySelectorAll('h2[id]');
    for (var i = 0; i < heads.length; i++) {
        list.push({anchor_name: heads[i].id, title: heads[i].textContent, hasItems: false, Items: []});
    }
    return list;
}
function getSections() {
    var json = JSON.stringify(sectionList());
    if (window.JavaScriptInterface) { JavaScriptInterface.getSections(json); }
    return json;
}
function GetVisibleSectionID() {
    var heads = document.querySelectorAll('h2[id]'), id = '';
    for (var i = 0; i < heads.length; i++) {
        if (heads[i].getBoundingClientRect().top <= 10) { id = heads[i].id; }
    }
    return id;
}
function scrollToDiv(selector, offset) {
    var el = document.querySelector(selector.charAt(0) === '#' ? selector : '#' + selector);
    if (!el) { return false; }
    window.scrollTo(0, el.offsetTop - (offset || 0));
    if (window.JavaScriptInterface) { JavaScriptInterface.sectionNavigated(el.id); }
    return true;
}
function changeImgSrc(id, src) {
    var img = document.getElementById(id);
    if (!img) { return 'null'; }
    img.src = src;
    return 'ok';
}
function initNavigation(show) {
    if (window.JavaScriptInterface) {
        if (show && sectionList().length > 0) { JavaScriptInterface.showIndexButton(); }
        else { JavaScriptInterface.hideIndexButton(); }
    }
}
function showAboutThisTopic() {
    var about = document.getElementById('about-this-topic');
    if (about) { about.scrollIntoView(); }
}
function setFontSize(size) { document.body.style.fontSize = size + '%'; }
document.addEventListener('DOMContentLoaded', function () {
    if (window.JavaScriptInterface) { JavaScriptInterface.domReady(); }
});
