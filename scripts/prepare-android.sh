#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Cordova's framework source, puts the classes of
# the AARs on the class path and generates R (constant ids) and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "install aapt and android-framework-res (apt-get)" >&2; exit 1; }

# Cordova 7.1.4 is served only by npm: fetch it, never commit it.
if [ ! -d $T/cordova/package/framework/src ]; then
  mkdir -p $T/cordova
  (cd $T/cordova && npm pack --silent cordova-android@7.1.4 >/dev/null && tar xzf cordova-android-7.1.4.tgz)
fi

# AAR classes onto the class path (tests' AARs onto the test class path); collect the resources.
res_args=() packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in $T/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
      for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
    fi
    [ $kind = main ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done

# Assets: the app's own plus Cordova's cordova.js.
rm -rf $T/assets && mkdir -p $T/assets/www
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cp $T/cordova/package/bin/templates/project/assets/www/cordova.js $T/assets/www/

mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -A $T/assets \
  -J $T/generated-sources/r -F $T/resources.ap_
