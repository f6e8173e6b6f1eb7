(function () {
    var speed = 1;
    function scaled(original) {
        return function (handler, delay) {
            var args = Array.prototype.slice.call(arguments);
            args[1] = (Number(delay) || 0) / speed;
            return original.apply(window, args);
        };
    }
    window.setTimeout = scaled(window.setTimeout);
    window.setInterval = scaled(window.setInterval);
    window.setSpeed = function (factor) {
        speed = Number(factor) || 1;
    };
})();
