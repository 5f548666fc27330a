/* p5.EditorApp: the main map, driven by the scripts MapFragment sends (MapScriptBuilder writes
   them). The view is in EPSG:3857; features arrive with their coordinates already in it. */
var p5 = window.p5 || {};

p5.EditorApp = (function () {
    var view = new ol.View({center: [0, 0], zoom: 2});
    var map = new ol.Map({target: 'map', layers: [], view: view});
    /* layer id -> {layer, owner (the collection holding it), group, and for vector layers:
       source, args, cluster} */
    var entries = {};
    var settings = {bitmap: false, clusterDist: 0, clusterZoom: 0, clusterFont: 10};
    var selected = null;
    /* The geometry being edited: {layerId, id, features (the collection Modify works on), tool} */
    var editing = null;
    var app = {layers: {}, select: {hitTolerance: 0}};
    /* addVectorLayer has no order or parent: vector layers lie on the map itself, above images. */
    var VECTOR_ORDER = 10000;

    function resolution(zoom) {
        return 156543.03392804097 / Math.pow(2, zoom);
    }

    function put(id, layer, visible, order, parentId) {
        var parent = parentId === undefined ? null : entries[parentId];
        var owner = parent && parent.group ? parent.layer.getLayers() : map.getLayers();
        var old = entries[id];
        if (old) {
            old.owner.remove(old.layer);
        }
        layer.setVisible(visible);
        layer.setZIndex(order);
        owner.push(layer);
        return (entries[id] = {layer: layer, owner: owner, group: layer instanceof ol.layer.Group});
    }

    function styleOf(st) {
        var fill = new ol.style.Fill({color: st.color_fill});
        var stroke = new ol.style.Stroke({color: st.color_stroke, width: st.stroke});
        return new ol.style.Style({fill: fill, stroke: stroke,
            image: new ol.style.Circle({radius: 4 + st.stroke, fill: fill, stroke: stroke})});
    }

    var selectedStyle = new ol.style.Style({
        stroke: new ol.style.Stroke({color: [255, 200, 0, 1], width: 5}),
        image: new ol.style.Circle({radius: 9, stroke: new ol.style.Stroke({color: [255, 200, 0, 1], width: 4})})
    });

    function styleFunction(entry) {
        return function (feature) {
            var members = feature.get('features');
            if (entry.styleFor !== entry.args.style) {
                entry.style = styleOf(entry.args.style);
                entry.styleFor = entry.args.style;
            }
            var style = entry.style;
            if (members && members.length > 1) {
                return new ol.style.Style({
                    image: new ol.style.Circle({radius: 6 + settings.clusterFont / 2 + entry.args.style.stroke,
                        fill: style.getFill(), stroke: style.getStroke()}),
                    text: new ol.style.Text({text: String(members.length),
                        font: 'bold ' + settings.clusterFont + 'px sans-serif',
                        fill: new ol.style.Fill({color: [0, 0, 0, 1]})})
                });
            }
            var plain = members ? members[0] : feature;
            return plain === selected ? [style, selectedStyle] : style;
        };
    }

    /* Clustering (point layers only): the configured distance below the zoom threshold, none at
       or above it; a threshold of 0 clusters at every zoom. */
    function clusterDistance() {
        var below = settings.clusterZoom <= 0 || view.getZoom() < settings.clusterZoom;
        return below ? settings.clusterDist : 0;
    }

    /* (Re)builds the OpenLayers layer of a vector entry from its source and arguments. */
    function buildVector(id, entry) {
        var a = entry.args;
        var features = entry.source.getFeatures();
        var points = features.length > 0 && !a.time && settings.clusterDist > 0;
        for (var i = 0; points && i < features.length; i++) {
            points = features[i].getGeometry() instanceof ol.geom.Point;
        }
        var layer = new ol.layer.Vector({
            source: points ? new ol.source.Cluster({distance: clusterDistance(), source: entry.source})
                    : entry.source,
            renderMode: settings.bitmap ? 'image' : 'vector',
            maxResolution: a.minzoom > 0 ? resolution(a.minzoom) * 1.0001 : undefined,
            minResolution: a.maxzoom !== undefined ? resolution(a.maxzoom) : undefined
        });
        var e = put(id, layer, a.visible, VECTOR_ORDER, undefined);
        e.source = entry.source;
        e.args = a;
        e.cluster = points;
        layer.setStyle(styleFunction(e));
        return e;
    }

    function readFeatures(obj) {
        return new ol.format.GeoJSON().readFeatures(obj);
    }

    function rebuildVectors() {
        for (var id in entries) {
            if (entries[id].source) {
                buildVector(id, entries[id]);
            }
        }
    }

    view.on('change:resolution', function () {
        for (var id in entries) {
            if (entries[id].cluster) {
                entries[id].layer.getSource().setDistance(clusterDistance());
            }
        }
    });

    map.on('singleclick', function (ev) {
        var hit = null;
        map.forEachFeatureAtPixel(ev.pixel, function (feature) {
            var members = feature.get('features');
            hit = members ? members[0] : feature;
            return true;
        }, {hitTolerance: app.select.hitTolerance});
        selected = hit;
        for (var id in entries) {
            if (entries[id].source) {
                entries[id].layer.changed();
            }
        }
    });

    app.setMapView = function (zoom, lon, lat) {
        view.setCenter(ol.proj.fromLonLat([lon, lat]));
        view.setZoom(zoom);
    };

    app.getViewParams = function () {
        var c = ol.proj.toLonLat(view.getCenter());
        return {zoom: view.getZoom(), lon: c[0], lat: c[1]};
    };

    app.cmdClearLayers = function () {
        for (var id in entries) {
            entries[id].owner.remove(entries[id].layer);
        }
        entries = {};
        selected = null;
    };

    app.cmdRemoveFeatures = function (layerId, ids) {
        var e = entries[layerId];
        for (var i = 0; e && e.source && i < ids.length; i++) {
            var f = e.source.getFeatureById(ids[i]);
            if (f) {
                e.source.removeFeature(f);
            }
        }
    };

    app.cmdSetFeaturesStyle = function (layerId, fill, stroke, width) {
        var e = entries[layerId];
        if (e && e.args) {
            e.args.style = {color_fill: fill, color_stroke: stroke, stroke: width};
            e.layer.changed();
        }
    };

    app.select.setHitTolerance = function (n) {
        app.select.hitTolerance = n;
    };

    app.layers.setUseBitmapType = function (b) {
        settings.bitmap = b;
        rebuildVectors();
    };

    app.layers.setDefaultClusterDist = function (n) {
        settings.clusterDist = n;
        rebuildVectors();
    };

    app.layers.setClusterZoomThreshold = function (n) {
        settings.clusterZoom = n;
        rebuildVectors();
    };

    app.layers.setDefaultClusterFontSize = function (n) {
        settings.clusterFont = n;
        rebuildVectors();
    };

    /* A group sent again keeps its layers and takes the new visibility, order and parent. */
    app.layers.addGroupLayer = function (id, visible, order, parentId) {
        var old = entries[id];
        put(id, old && old.group ? old.layer : new ol.layer.Group(), visible, order, parentId);
    };

    /* crs is the CRS asked of the service; a CRS the page has no definition of is replaced by the
       view's. extent is in that CRS, in its axis order (WMS 1.3.0 gives EPSG:4326 as lat,lon),
       maxExtent in lon/lat; either may be all zeros. */
    app.layers.addWMSLayer = function (url, id, name, crs, extent, maxExtent, visible, order, parentId) {
        var proj = ol.proj.get(crs);
        var box;
        if (maxExtent[0] || maxExtent[1] || maxExtent[2] || maxExtent[3]) {
            box = ol.proj.transformExtent([maxExtent[0], Math.max(maxExtent[1], -85), maxExtent[2],
                Math.min(maxExtent[3], 85)], 'EPSG:4326', view.getProjection());
        } else if (proj && (extent[0] || extent[1] || extent[2] || extent[3])) {
            box = ol.proj.transformExtent(crs === 'EPSG:4326'
                ? [extent[1], extent[0], extent[3], extent[2]] : extent, proj, view.getProjection());
        }
        put(id, new ol.layer.Image({
            extent: box,
            source: new ol.source.ImageWMS({url: url, ratio: 1, projection: proj || undefined,
                params: {LAYERS: name, FORMAT: 'image/png', TRANSPARENT: true, VERSION: '1.3.0'}})
        }), visible, order, parentId);
    };

    /* style: {color_fill: [r,g,b,a], color_stroke: [r,g,b,a], stroke: width}; maxzoom may be
       undefined; time marks a layer of positions in time, which is never clustered. Returns the
       number of features drawn. */
    app.layers.addVectorLayer = function (id, obj, style, visible, minzoom, maxzoom, time) {
        var source = new ol.source.Vector({features: readFeatures(obj)});
        var args = {style: style, visible: visible, minzoom: minzoom, maxzoom: maxzoom, time: !!time};
        buildVector(id, {source: source, args: args});
        return source.getFeatures().length;
    };

    /* Writes features into an existing vector layer, replacing those with the same id; with fit
       the view then shows them. Returns the number of features written. */
    app.layers.addFeatures = function (layerId, obj, fit) {
        var e = entries[layerId];
        if (!e || !e.source) {
            return 0;
        }
        var features = readFeatures(obj);
        for (var i = 0; i < features.length; i++) {
            var old = e.source.getFeatureById(features[i].getId());
            if (old) {
                e.source.removeFeature(old);
            }
        }
        e.source.addFeatures(features);
        /* a feature written again while it is edited stays in editing */
        var edited = editing && editing.layerId === layerId ? e.source.getFeatureById(editing.id) : null;
        if (edited && editing.features.item(0) !== edited) {
            editing.features.setAt(0, edited);
        }
        if (e.cluster) {
            buildVector(layerId, e);
        }
        if (fit && features.length) {
            var ext = ol.extent.createEmpty();
            for (i = 0; i < features.length; i++) {
                ol.extent.extend(ext, features[i].getGeometry().getExtent());
            }
            view.fit(ext, {padding: [40, 40, 40, 40], maxZoom: 18});
        }
        return features.length;
    };

    app.layers.fitGeom = function (layerId, featureId) {
        var e = entries[layerId];
        var f = e && e.source ? e.source.getFeatureById(featureId) : null;
        if (f) {
            selected = f;
            e.layer.changed();
            view.fit(f.getGeometry(), {padding: [40, 40, 40, 40], maxZoom: 18});
        }
    };

    /* The geometry as GML 2 markup in srs, the form the app's cells hold. */
    function gml(geometry, srs) {
        var g = geometry.clone().transform(view.getProjection(), srs);
        var type = g.getType();
        var c = type === 'Point' ? [g.getCoordinates()] : type === 'Polygon' ? g.getCoordinates()[0] : g.getCoordinates();
        var co = '<gml:coordinates decimal="." cs="," ts=" ">' + c.map(function (p) {
            return +p[0].toFixed(7) + ',' + +p[1].toFixed(7);
        }).join(' ') + '</gml:coordinates>';
        return '<gml:' + type + ' srsName="' + srs + '">' + (type === 'Polygon'
            ? '<gml:outerBoundaryIs><gml:LinearRing>' + co + '</gml:LinearRing></gml:outerBoundaryIs>' : co)
            + '</gml:' + type + '>';
    }

    /* Puts a feature of a vector layer into editing, ending any edit before (a layer id with no
       layer only ends it): its vertices can be dragged; where the layer has no feature of that id,
       the user draws one of the kind ('Point', 'LineString' or 'Polygon'). Each finished change
       goes to Android.geometryEdited(featureId, gml) in srs. */
    app.layers.editGeom = function (layerId, featureId, kind, srs) {
        if (editing) {
            map.removeInteraction(editing.tool);
            editing = null;
        }
        var e = entries[layerId];
        if (!e || !e.source) {
            return;
        }
        var features = new ol.Collection();
        var changed = function () {
            Android.geometryEdited(featureId, gml(features.item(0).getGeometry(), srs));
        };
        var modify = function (feature) {
            features.push(feature);
            editing = {layerId: layerId, id: featureId, features: features,
                tool: new ol.interaction.Modify({features: features})};
            editing.tool.on('modifyend', changed);
            map.addInteraction(editing.tool);
        };
        var f = e.source.getFeatureById(featureId);
        if (f) {
            app.layers.fitGeom(layerId, featureId);
            modify(f);
            return;
        }
        var draw = new ol.interaction.Draw({source: e.source, type: kind});
        draw.on('drawend', function (ev) {
            ev.feature.setId(featureId);
            map.removeInteraction(draw);
            modify(ev.feature);
            changed();
        });
        editing = {layerId: layerId, id: featureId, features: features, tool: draw};
        map.addInteraction(draw);
    };

    return app;
})();
