/* Viewport half of the native script, run after window.__landScreenWidth is set (CSS px). When
   the page has no viewport meta of its own, one sized to that width is added (and kept in step
   on later runs). */
(function () {
    var width = window.__landScreenWidth;
    function applyMeta() {
        var meta = document.querySelector('meta[name="viewport"]');
        if (meta && !meta.hasAttribute('data-land')) return;
        if (!meta) {
            meta = document.createElement('meta');
            meta.name = 'viewport';
            meta.setAttribute('data-land', '');
            (document.head || document.documentElement).appendChild(meta);
        }
        meta.content = 'width=' + width + ',initial-scale=1';
    }
    if (width > 0) {
        if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', applyMeta);
        else applyMeta();
    }
})();
