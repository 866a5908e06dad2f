// Browser side of an XFA form the converter wrote: a small xfa host object for form scripts, and
// xfaShowForm(form, container), which shows each page of form (the JSON the converter wrote: page sizes
// and fields with their bounds in PDF points from the bottom left) as a box of positioned inputs
// holding the fields' values, each with its caption in the box the layout kept for it.

var xfa = {
    form: null,
    host: {
        messageBox: function (text) {
            window.alert(text);
        }
    }
};

function xfaCreateField(field) {
    var element;
    if (field.type === "Btn" && field.caption !== undefined) {
        element = document.createElement("button");
        element.textContent = field.caption || "";
    } else if (field.type === "Btn") {
        element = document.createElement("input");
        element.type = "checkbox";
        element.checked = field.checked;
    } else if (field.type === "Ch") {
        element = document.createElement("select");
        (field.options || []).forEach(function (option) {
            var item = document.createElement("option");
            item.value = option[0];
            item.textContent = option[1];
            item.selected = option[0] === field.selected;
            element.appendChild(item);
        });
    } else if (field.multiline) {
        element = document.createElement("textarea");
        element.value = field.value || "";
    } else {
        element = document.createElement("input");
        element.type = field.password ? "password" : "text";
        element.value = field.value || "";
    }
    element.name = field.name || "";
    element.title = field.som || "";
    element.disabled = field.readOnly;
    if (field.hidden) {
        element.style.display = "none";
    }
    return element;
}

function xfaPlace(element, rect, page) {
    element.style.position = "absolute";
    element.style.boxSizing = "border-box";
    element.style.margin = "0";
    element.style.left = rect[0] + "px";
    element.style.top = (page.height - rect[1] - rect[3]) + "px";
    element.style.width = rect[2] + "px";
    element.style.height = rect[3] + "px";
}

function xfaShowForm(form, container) {
    xfa.form = form;
    form.pages.forEach(function (page) {
        var box = document.createElement("div");
        box.className = "xfaPage";
        box.style.cssText = "position:relative;margin:8px auto;border:1px solid #999;background:#fff;"
            + "width:" + page.width + "px;height:" + page.height + "px";
        page.fields.forEach(function (field) {
            var element = xfaCreateField(field);
            xfaPlace(element, field.rect, page);
            box.appendChild(element);
            if (field.label !== undefined && !field.hidden) {
                // a rich-text caption comes as markup: its text is shown
                var label = document.createElement("label");
                label.textContent = new DOMParser().parseFromString(field.label || "", "text/html").body.textContent;
                label.style.cssText = "display:flex;align-items:center;overflow:hidden;white-space:nowrap;font:10px sans-serif";
                xfaPlace(label, field.labelRect, page);
                box.appendChild(label);
            }
        });
        container.appendChild(box);
    });
}
