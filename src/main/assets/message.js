window.addEventListener('message', function (event) {
    if (window.AndroidWebViewJs) {
        window.AndroidWebViewJs.messageToUniApp(JSON.stringify(event.data));
    }
});
