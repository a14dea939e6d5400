#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and makes
# R and the resource apk (read by Robolectric) with Debian's aapt.
set -e
cd "$(dirname "$0")"
out=target
rm -rf $out/aar-x $out/generated-sources/r
mkdir -p $out/aar-x $out/classes $out/generated-sources/r
res=(-S src/main/res)
packages=app.playservices:app.routes:app.transit:app.ui.adapters:app.ui.dialog
for aar in $out/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -n "$(ls "$dir/res" 2>/dev/null)" ]; then
    # aapt1 rejects three forms that newer library XML uses.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages $packages
