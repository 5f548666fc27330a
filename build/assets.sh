#!/bin/sh
# Makes target/assets for aapt and Robolectric: src/main/assets plus, from npm, OpenLayers 4.5.0
# (ol_4.5.0.js, ol_4.5.0.css) and proj4 (proj4.js). The packed tarballs are kept in target/npm, and
# npm's own cache serves them again after a clean.
set -e
cd "$(dirname "$0")/.."
out=target/assets
cache=target/npm
mkdir -p "$out" "$cache"
cp -R src/main/assets/. "$out"/

# $1 package@version, $2 file npm pack writes, $3 file in the package, $4 asset name
unpack() {
    [ -s "$cache/$2" ] || (cd "$cache" && npm pack --prefer-offline --silent "$1" >/dev/null)
    tar -xzOf "$cache/$2" "package/$3" > "$out/$4"
}
unpack openlayers@4.5.0 openlayers-4.5.0.tgz dist/ol.js ol_4.5.0.js
unpack openlayers@4.5.0 openlayers-4.5.0.tgz dist/ol.css ol_4.5.0.css
unpack proj4@2.4.4 proj4-2.4.4.tgz dist/proj4.js proj4.js
