/*
 * The detector script the SDK injects into the pages of adapted WebViews (ScriptInjector, when a page finishes):
 * each click on the page goes to the app through the JS interface eyeViewJsBridge as the JSON DomEventParser reads.
 * A click that follows a finger on the screen is a "Tap" (the SDK merges it with the native tap), any other a "click".
 * Absent values are left out (undefined), as the parser reads a JSON null as the text "null".
 */
(function (window, document) {
    if (!window.eyeViewJsBridge || window._cls_detector) {
        return;
    }
    window._cls_detector = true;
    var touchedAt = 0;

    function text(element) {
        var value = element.innerText || element.value || element.title || element.alt || '';
        return value.replace(/\s+/g, ' ').trim().substring(0, 100) || undefined;
    }

    document.addEventListener('touchstart', function () {
        touchedAt = Date.now();
    }, true);

    document.addEventListener('click', function (event) {
        var target = event.target.nodeType === 1 ? event.target : event.target.parentElement;
        if (!target) {
            return;
        }
        var now = Date.now();
        var sensitive = target.type === 'password';
        window.eyeViewJsBridge.onEvent(JSON.stringify({
            action: now - touchedAt < 1000 ? 'Tap' : 'click',
            className: target.tagName.toLowerCase(),
            identifier: target.id || target.getAttribute('name') || undefined,
            visualName: sensitive ? undefined : text(target),
            timestamp: now,
            url: window.location.href,
            documentSize: {x: document.documentElement.scrollWidth, y: document.documentElement.scrollHeight},
            isSensitive: sensitive,
            actionData: {start: {x: Math.round(event.clientX), y: Math.round(event.clientY)}}
        }));
    }, true);
}(window, document));
