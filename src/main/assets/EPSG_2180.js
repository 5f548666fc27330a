/* EPSG:2180 (ETRS89 / Poland CS92) for proj4, made known to OpenLayers. Loaded after proj4.js. */
proj4.defs('EPSG:2180', '+proj=tmerc +lat_0=0 +lon_0=19 +k=0.9993 +x_0=500000 +y_0=-5300000 ' +
        '+ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs');
ol.proj.setProj4(proj4);
