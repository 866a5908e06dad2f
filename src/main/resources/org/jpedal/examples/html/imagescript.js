// Check boxes and radio buttons shown by their appearance images: each input with an "images" attribute
// is hidden behind an img that takes its id (and so its place) and swaps the image of its state.
// "images" flags which states have an image: On, Off, DownOn, DownOff, RollOn, RollOff. The images are
// data URIs in the imageOn... attributes (isBase64), else files named imageName + "On.png"...
var inputs;
var imageBase64;
var imageStates = ['On', 'Off', 'DownOn', 'DownOff', 'RollOn', 'RollOff'];

function imageFor(input, state) {
    var flag = input.getAttribute('images').charAt(imageStates.indexOf(state));
    if (flag !== '1') {
        return null;
    }
    return imageBase64 ? input.getAttribute('image' + state) : input.getAttribute('imageName') + state + '.png';
}

function showImage(i, state) {
    var src = imageFor(inputs[i], state);
    if (src) {
        document.getElementById(inputs[i].getAttribute('id')).src = src;
    }
}

function replaceChecks(isBase64) {
    imageBase64 = isBase64;
    inputs = document.getElementsByTagName('input');
    for (var i = 0; i < inputs.length; i++) {
        var input = inputs[i];
        if (input.hasAttribute('images') && input.getAttribute('class') !== 'idr-hidden' && input.getAttribute('data-imageAdded') !== 'true'
            && (input.type === 'checkbox' || input.type === 'radio')) {
            var img = document.createElement('img');
            img.id = input.getAttribute('id');
            img.onclick = new Function('checkClick(' + i + ')');
            img.onmousedown = new Function('checkDown(' + i + ')');
            img.onmouseover = new Function('checkOver(' + i + ')');
            img.onmouseup = new Function('checkRelease(' + i + ')');
            img.onmouseout = new Function('checkRelease(' + i + ')');
            input.parentNode.insertBefore(img, input);
            input.style.display = 'none';
            input.setAttribute('data-imageAdded', 'true');
            checkRelease(i);
        }
    }
}

function checkClick(i) {
    var input = inputs[i];
    if (!input.hasAttribute('images')) {
        return;
    }
    if (input.checked) {
        if (input.type === 'radio' && input.getAttribute('data-flag-notoggletooff') === 'true') {
            return;
        }
        input.checked = false;
    } else {
        input.checked = true;
        for (var index = 0; index < inputs.length; index++) {
            if (index !== i && input.name && inputs[index].name === input.name && inputs[index].hasAttribute('images')) {
                inputs[index].checked = false;
                checkRelease(index);
            }
        }
    }
    checkRelease(i);
    input.dispatchEvent(new Event('change', {bubbles: true}));
}

function checkRelease(i) {
    if (inputs[i].hasAttribute('images')) {
        showImage(i, inputs[i].checked ? 'On' : 'Off');
    }
}

function checkDown(i) {
    if (inputs[i].hasAttribute('images')) {
        showImage(i, inputs[i].checked ? 'DownOn' : 'DownOff');
    }
}

function checkOver(i) {
    if (inputs[i].hasAttribute('images')) {
        showImage(i, inputs[i].checked ? 'RollOn' : 'RollOff');
    }
}
