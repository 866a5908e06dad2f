/*
 * The page viewer: shows the converted pages (one frame each, loaded as they come into view) and
 * moves between them with the toolbar, the page thumbnails and the search results. It reads
 * IDRViewer.config (config.js) and, for search, IDRViewer.searchText (search.js). When the output
 * is served over http it also shows the links and annotation images of annotations.json.
 */
var IDRViewer = window.IDRViewer || {};

(function (viewer) {
    "use strict";

    var config, main, current = 1;

    function byId(id) {
        return document.getElementById(id);
    }

    function isSlideShow() {
        return config.viewerUI === "SlideShow";
    }

    viewer.goToPage = function (page) {
        var index = config.pages.indexOf(page);
        if (index < 0) {
            return;
        }
        setCurrent(page);
        if (!isSlideShow()) {
            main.scrollTop = byId("page" + page).offsetTop - 12;
        }
    };

    function step(delta) {
        var index = config.pages.indexOf(current) + delta;
        if (index >= 0 && index < config.pages.length) {
            viewer.goToPage(config.pages[index]);
        }
    }

    function setCurrent(page) {
        var old = byId("page" + current), thumb = byId("thumb" + current);
        if (old) {
            old.classList.remove("current");
        }
        if (thumb) {
            thumb.classList.remove("current");
        }
        current = page;
        byId("page" + page).classList.add("current");
        loadFrame(page);
        thumb = byId("thumb" + page);
        if (thumb) {
            thumb.classList.add("current");
        }
        byId("pageNumber").value = page;
    }

    function loadFrame(page) {
        var frame = byId("page" + page).firstChild;
        if (!frame.src) {
            frame.src = page + config.pageType;
        }
    }

    function onScroll() {
        var middle = main.scrollTop + main.clientHeight / 2, i, holder;
        for (i = 0; i < config.pages.length; i++) {
            holder = byId("page" + config.pages[i]);
            if (holder.offsetTop < main.scrollTop + main.clientHeight + 200 && holder.offsetTop + holder.offsetHeight > main.scrollTop - 200) {
                loadFrame(config.pages[i]);
            }
            if (holder.offsetTop <= middle && holder.offsetTop + holder.offsetHeight >= middle && config.pages[i] !== current) {
                setCurrent(config.pages[i]);
            }
        }
    }

    function addThumbnails() {
        var list = byId("thumbnails");
        config.pages.forEach(function (page) {
            var img = document.createElement("img"), label = document.createElement("span");
            img.id = "thumb" + page;
            img.src = "thumbnails/" + page + config.thumbnailType;
            img.alt = "Page " + page;
            img.onclick = function () {
                viewer.goToPage(page);
            };
            label.textContent = pageLabel(page);
            list.appendChild(img);
            list.appendChild(label);
        });
    }

    function pageLabel(page) {
        var index = config.pages.indexOf(page);
        return config.pageLabels && config.pageLabels[index] ? config.pageLabels[index] : String(page);
    }

    function search(query) {
        var results = byId("searchResults"), text = viewer.searchText || {};
        results.innerHTML = "";
        query = query.trim().toLowerCase();
        if (!query) {
            return;
        }
        config.pages.forEach(function (page) {
            var pageText = text[page] || "", at = pageText.toLowerCase().indexOf(query), item;
            if (at >= 0) {
                item = document.createElement("div");
                item.textContent = "Page " + pageLabel(page) + ": " + pageText.substring(Math.max(0, at - 20), at + query.length + 40).replace(/\s+/g, " ");
                item.onclick = function () {
                    viewer.goToPage(page);
                };
                results.appendChild(item);
            }
        });
        if (!results.firstChild) {
            results.textContent = "No results";
        }
    }

    function addAnnotations(data) {
        (data.pages || []).forEach(function (entry) {
            var holder = byId("page" + entry.page);
            if (!holder) {
                return;
            }
            entry.annotations.forEach(function (annotation) {
                var bounds = annotation.bounds, action = annotation.action, element;
                if (!bounds) {
                    return;
                }
                if (annotation.appearance) {
                    element = document.createElement("img");
                    element.src = annotation.appearance;
                    element.className = "annotation";
                    place(element, bounds, holder);
                }
                if (action && (action.type === "URI" || action.type === "GoTo")) {
                    element = document.createElement("a");
                    element.className = "link";
                    if (action.type === "URI") {
                        element.href = action.uri;
                        element.target = "_blank";
                        element.rel = "noopener";
                        element.title = action.uri;
                    } else {
                        element.href = "#page=" + action.page;
                        element.onclick = function () {
                            viewer.goToPage(action.page);
                            return false;
                        };
                    }
                    place(element, bounds, holder);
                }
            });
        });
    }

    function place(element, bounds, holder) {
        element.style.left = bounds[0] + "px";
        element.style.top = bounds[1] + "px";
        element.style.width = bounds[2] + "px";
        element.style.height = bounds[3] + "px";
        holder.appendChild(element);
    }

    function setup() {
        config = viewer.config;
        main = byId("main");
        document.title = config.title || "Document";
        byId("title").textContent = config.title || "";
        byId("pageCount").textContent = "/ " + config.pagecount;
        if (isSlideShow()) {
            document.body.classList.add("slideshow");
        }

        config.pageSizes.forEach(function (size) {
            var holder = document.createElement("div"), frame = document.createElement("iframe");
            holder.className = "page";
            holder.id = "page" + size.page;
            holder.style.width = size.width + "px";
            holder.style.height = size.height + "px";
            frame.width = size.width;
            frame.height = size.height;
            frame.title = "Page " + size.page;
            frame.setAttribute("scrolling", "no");
            holder.appendChild(frame);
            main.appendChild(holder);
        });

        var hasSidebar = config.thumbnails || config.search;
        if (config.thumbnails) {
            addThumbnails();
        }
        if (config.search) {
            document.body.classList.add("search");
            var script = document.createElement("script");
            script.src = "search.js";
            document.head.appendChild(script);
            byId("searchBox").oninput = function () {
                search(this.value);
            };
        }
        if (hasSidebar && config.viewerUI === "Complete") {
            document.body.classList.add("sidebar");
        }
        byId("btnSidebar").style.display = hasSidebar ? "" : "none";
        byId("btnSidebar").onclick = function () {
            document.body.classList.toggle("sidebar");
        };
        byId("btnPrev").onclick = function () {
            step(-1);
        };
        byId("btnNext").onclick = function () {
            step(1);
        };
        byId("pageNumber").onchange = function () {
            viewer.goToPage(parseInt(this.value, 10));
        };
        document.addEventListener("keydown", function (e) {
            if (e.target.tagName !== "INPUT" && (e.key === "ArrowRight" || e.key === "PageDown")) {
                step(1);
            } else if (e.target.tagName !== "INPUT" && (e.key === "ArrowLeft" || e.key === "PageUp")) {
                step(-1);
            }
        });
        main.addEventListener("scroll", onScroll);
        if (window.fetch && location.protocol !== "file:") {
            fetch("annotations.json").then(function (response) {
                return response.ok ? response.json() : null;
            }).then(function (data) {
                if (data) {
                    addAnnotations(data);
                }
            }).catch(function () {
            });
        }

        var start = /page=(\d+)/.exec(location.hash);
        viewer.goToPage(start ? parseInt(start[1], 10) : config.pages[0]);
        onScroll();
    }

    document.addEventListener("DOMContentLoaded", setup);
})(IDRViewer);
