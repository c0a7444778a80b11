#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class paths, and makes R
# (the app's, holding the libraries' ids, plus the R classes the libraries need) and the resource
# apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes test-classes
res=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case "$dir" in */monitor-*) dest=test-classes ;; *) dest=classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
# aapt 10 rejects <id name=.../> and knows no android:lStar (API 31)
for values in aar-unpacked/*/res/values/values.xml; do
  sed -i -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' "$values"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk \
  --extra-packages androidx.media3.ui:androidx.recyclerview:androidx.core:androidx.customview.poolingcontainer
