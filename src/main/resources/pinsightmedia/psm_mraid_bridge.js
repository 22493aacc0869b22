/*
 * Bridge between the ad's JavaScript and PsmAdView. A command is sent by navigating to
 * psm://COMMAND?params; PsmAdView answers each one with nativeCallComplete('COMMAND'), and the next
 * queued command is sent only then. PsmAdView also calls nativeCallComplete('INIT') once the page
 * with MRAID has loaded.
 * The code is also injected through a javascript: URL, which drops line breaks: every statement
 * ends with a semicolon and comments are block comments.
 */
var psm_mraid_bridge = (function () {
    var logLevel = 'NONE';
    var platform = '';
    var queue = [];
    var busy = false;
    var initListeners = [];

    function sendNext() {
        if (busy || queue.length === 0) {
            return;
        }
        busy = true;
        window.location = 'psm://' + queue.shift();
    }

    function query(params) {
        var parts = [];
        for (var name in params) {
            if (params.hasOwnProperty(name)) {
                parts.push(encodeURIComponent(name) + '=' + encodeURIComponent(String(params[name])));
            }
        }
        return parts.length > 0 ? '?' + parts.join('&') : '';
    }

    return {
        setLogLevel: function (level) {
            logLevel = level;
        },
        setPlatform: function (name) {
            platform = name;
        },
        getPlatform: function () {
            return platform;
        },
        /* queues psm://COMMAND with the given parameters */
        executeNativeCall: function (command, params) {
            queue.push(command + query(params || {}));
            sendNext();
        },
        /* called by PsmAdView when a command is done, or with 'INIT' once the ad page is ready */
        nativeCallComplete: function (command) {
            if (command === 'INIT') {
                for (var i = 0; i < initListeners.length; i++) {
                    initListeners[i]();
                }
                initListeners = [];
                return;
            }
            busy = false;
            sendNext();
        },
        onInit: function (listener) {
            initListeners.push(listener);
        },
        /* sends psm://LOG while the log level is DEBUG */
        log: function (method, message) {
            if (logLevel === 'DEBUG') {
                this.executeNativeCall('LOG', {method: method, error: message});
            }
        },
        /* asks PsmAdView to show its test content */
        test: function () {
            this.executeNativeCall('TEST');
        }
    };
})();
