/* load(files, callback): adds the script files to the page one after another, in the order
   given, then calls callback with their names as one comma-separated string (a WebView passes a
   JS array to a Java String parameter as "undefined"). A file the page already has is not added
   again. A file that fails to load is reported too: nothing more will come of it. MapScriptBuilder
   joins these lines without line breaks, so every statement ends with a semicolon. */
function load(files, callback) {
    var done = window.p5LoadedScripts || (window.p5LoadedScripts = {});
    var i = 0;
    function next() {
        if (i >= files.length) {
            callback(files.join(','));
            return;
        }
        var name = files[i++];
        if (done[name]) {
            next();
            return;
        }
        var script = document.createElement('script');
        script.src = name;
        script.onload = script.onerror = function () {
            done[name] = true;
            next();
        };
        document.head.appendChild(script);
    }
    next();
}
