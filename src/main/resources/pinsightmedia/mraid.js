/*
 * MRAID 1.0 for ads shown in PsmAdView. PsmAdView sets the viewable flag, placement type, expand
 * size and state; expand, close and hide go to PsmAdView through psm_mraid_bridge
 * (psm://EXPAND, psm://CLOSE, psm://HIDE), and errors are logged through psm://LOG.
 * The code is also injected through a javascript: URL, which drops line breaks: every statement
 * ends with a semicolon and comments are block comments.
 */
var mraid = (function () {
    var state = 'loading';
    var viewable = false;
    var placementType = 'inline';
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var listeners = {ready: [], error: [], stateChange: [], viewableChange: []};

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args);
            } catch (e) {
                psm_mraid_bridge.log('listener', String(e));
            }
        }
    }

    function error(message, action) {
        psm_mraid_bridge.log(action, message);
        fire('error', [message, action]);
    }

    psm_mraid_bridge.onInit(function () {
        fire('ready', []);
    });

    return {
        getVersion: function () {
            return '1.0';
        },
        getState: function () {
            return state;
        },
        getPlacementType: function () {
            return placementType;
        },
        isViewable: function () {
            return viewable;
        },
        addEventListener: function (event, listener) {
            if (!listeners[event]) {
                error('Unknown event: ' + event, 'addEventListener');
                return;
            }
            listeners[event].push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event];
            if (!list) {
                error('Unknown event: ' + event, 'removeEventListener');
                return;
            }
            if (listener === undefined) {
                listeners[event] = [];
                return;
            }
            for (var i = list.length - 1; i >= 0; i--) {
                if (list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        getExpandProperties: function () {
            return {width: expandProperties.width, height: expandProperties.height,
                    useCustomClose: expandProperties.useCustomClose, isModal: expandProperties.isModal};
        },
        /* called by PsmAdView with the screen size, and by ads with their own size */
        setExpandProperties: function (properties) {
            for (var name in properties) {
                if (properties.hasOwnProperty(name) && name !== 'isModal') {
                    expandProperties[name] = properties[name];
                }
            }
        },
        useCustomClose: function (useCustom) {
            expandProperties.useCustomClose = !!useCustom;
        },
        /* expands into a full-screen dialog, showing url or the current ad */
        expand: function (url) {
            if (placementType === 'interstitial' || state !== 'default') {
                error('Cannot expand in state ' + state, 'expand');
                return;
            }
            psm_mraid_bridge.executeNativeCall('EXPAND', {
                url: url || '',
                width: expandProperties.width,
                height: expandProperties.height,
                useCustom: expandProperties.useCustomClose ? 'true' : 'false'
            });
        },
        /* closes the expanded ad, or hides a default one */
        close: function () {
            if (state === 'expanded') {
                psm_mraid_bridge.executeNativeCall('CLOSE');
            } else if (state === 'default') {
                psm_mraid_bridge.executeNativeCall('HIDE');
            } else {
                error('Cannot close in state ' + state, 'close');
            }
        },
        /* opens url outside the ad */
        open: function (url) {
            window.location = url;
        },
        /* called by PsmAdView */
        setViewable: function (isViewable) {
            if (viewable !== isViewable) {
                viewable = isViewable;
                fire('viewableChange', [viewable]);
            }
        },
        setPlacementType: function (type) {
            placementType = type;
        },
        setState: function (newState) {
            if (state !== newState) {
                state = newState;
                fire('stateChange', [state]);
            }
        }
    };
})();
