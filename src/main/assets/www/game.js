// The page's name is its mode, and the mode gives the order in which the numbers are tapped.
var mode = location.pathname.match(/(\w+)\.html$/)[1];
var numbers = [];
for (var n = 1; n <= 60; n++) numbers.push(n);
var order = {
    normal: numbers,
    reverse: numbers.slice().reverse(),
    even: numbers.filter(function (n) { return n % 2 == 0; }),
    odd: numbers.filter(function (n) { return n % 2 == 1; })
}[mode];
var clock = document.getElementById('time');
var next = 0, start, timer;

var shuffled = numbers.slice();
for (var i = shuffled.length - 1; i > 0; i--) {
    var j = Math.floor(Math.random() * (i + 1));
    var t = shuffled[i];
    shuffled[i] = shuffled[j];
    shuffled[j] = t;
}
shuffled.forEach(function (n) {
    var button = document.createElement('button');
    button.textContent = n;
    button.onclick = function () { tap(n, button); };
    document.getElementById('grid').appendChild(button);
});

function showTime() {
    return clock.textContent = ((Date.now() - start) / 1000).toFixed(2);
}

function tap(n, button) {
    if (n != order[next]) return;
    if (next == 0) {
        start = Date.now();
        timer = setInterval(showTime, 100);
    }
    button.className = 'done';
    if (++next < order.length) return;
    clearInterval(timer);
    var time = showTime();
    var best = nativeStorage.getItem(mode);
    if (best == 'empty' || +time < +best) nativeStorage.setItem(mode, time);
}

function back_button() {
    if (!unity.showUnityAd()) nativeBack.GoToPreviousPage();
}
