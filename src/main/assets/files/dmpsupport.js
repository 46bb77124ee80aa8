// Page support for topics shown in the app's reader. The app copies this file into each content
// folder, the topic templates load it, and the app calls the functions below through
// evaluateJavascript / loadUrl("javascript: ..."). Calls back into the app go through the
// "JavaScriptInterface" object the reader registers (sectionNavigated, showIndexButton,
// hideIndexButton, domReady, sectionsDidChange, getSections).
(function () {
    'use strict';

    var navigationEnabled = false;
    var lastReportedSection = null;

    function bridge() {
        return (typeof window.JavaScriptInterface !== 'undefined') ? window.JavaScriptInterface : null;
    }

    // Section headings: h2 start a section, h3 a sub-section of the h2 before it. Only headings
    // with an id can be scrolled to, so only those count.
    function sectionHeadings() {
        var nodes = document.querySelectorAll('h2[id], h3[id]');
        return Array.prototype.slice.call(nodes);
    }

    function headingTitle(heading) {
        return (heading.textContent || '').replace(/\s+/g, ' ').trim();
    }

    // The sections as the reader's index reads them: [{anchor_name, title, hasItems, Items}].
    // hasItems and Items are present only on sections that have sub-sections.
    window.getSections = function () {
        var result = [];
        var current = null;
        sectionHeadings().forEach(function (heading) {
            var section = { anchor_name: heading.id, title: headingTitle(heading) };
            if (heading.tagName === 'H3' && current !== null) {
                if (!current.Items) {
                    current.Items = [];
                    current.hasItems = 'true';
                }
                current.Items.push(section);
            } else {
                result.push(section);
                current = section;
            }
        });
        return JSON.stringify(result);
    };

    // The id of the last section heading at or above the top of the view; the first one when
    // the view is above every heading; null when the topic has no sections.
    window.GetVisibleSectionID = function () {
        var headings = sectionHeadings();
        if (headings.length === 0) {
            return null;
        }
        var visible = headings[0].id;
        for (var i = 0; i < headings.length; i++) {
            if (headings[i].getBoundingClientRect().top <= 1) {
                visible = headings[i].id;
            } else {
                break;
            }
        }
        return visible;
    };

    function elementForSelector(selector) {
        if (!selector) {
            return null;
        }
        var id = selector.charAt(0) === '#' ? selector.substring(1) : selector;
        var element = document.getElementById(id);
        if (element === null) {
            var named = document.getElementsByName(id);
            element = named.length > 0 ? named[0] : null;
        }
        return element;
    }

    // Scrolls so that the element named by selector ("#anchor") is at the top, less the given
    // vertical offset in CSS pixels.
    window.scrollToDiv = function (selector, offsetX, offsetY) {
        var element = elementForSelector(selector);
        if (element === null) {
            return false;
        }
        var top = element.getBoundingClientRect().top + window.pageYOffset - (offsetY || 0);
        window.scrollTo(offsetX || 0, Math.max(0, top));
        reportSection();
        return true;
    };

    // Points the image whose id is idInDoc at src. Returns true when done, and null when the
    // image is not in the page yet (the reader then tries once more).
    window.changeImgSrc = function (idInDoc, src) {
        var image = document.getElementById(String(idInDoc));
        if (image === null || image.tagName !== 'IMG') {
            return null;
        }
        image.src = src;
        return true;
    };

    // Shows the topic's "about this topic" part, when it has one, and scrolls to it.
    window.showAboutThisTopic = function () {
        var about = document.getElementById('about-this-topic') || document.querySelector('[data-about-topic]');
        if (about === null) {
            return false;
        }
        about.style.display = '';
        about.scrollIntoView();
        return true;
    };

    // Text size in CSS pixels, the reader's font size setting (12 to 30), e.g. setFontSize('18').
    window.setFontSize = function (size) {
        document.body.style.fontSize = parseInt(size, 10) + 'px';
        return true;
    };

    function reportSection() {
        var app = bridge();
        if (!navigationEnabled || app === null) {
            return;
        }
        var section = window.GetVisibleSectionID();
        if (section !== null && section !== lastReportedSection) {
            lastReportedSection = section;
            app.sectionNavigated(section);
        }
    }

    // Turns the reporting of the visible section to the app on or off.
    window.initNavigation = function (enable) {
        navigationEnabled = !!enable;
        lastReportedSection = null;
        reportSection();
        return navigationEnabled;
    };

    window.addEventListener('scroll', reportSection);

    function onReady() {
        var app = bridge();
        if (app === null) {
            return;
        }
        if (sectionHeadings().length > 0) {
            app.showIndexButton();
        } else {
            app.hideIndexButton();
        }
        app.domReady();
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', onReady);
    } else {
        onReady();
    }
})();
