#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that target/aars holds, puts their classes
# into target/classes, links the app's and their resources with Debian's aapt into
# target/resources.ap_ with R classes for the libraries, and writes the settings that Robolectric
# and the stand-in server (stubs/) read.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  unzip -q -o "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 doesn't know <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# These two R classes are written by hand in src/main/java, with the numbers that public.xml pins.
rm -f "$t/generated-sources/r/bririrel/blogspot/com/visionsender/R.java" "$t/generated-sources/r/androidx/recyclerview/R.java"
cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
EOF
# The stand-in server's certificate for the hosts that the app's URLs name; the test JVM trusts it.
[ -f "$t/stubs.p12" ] || keytool -genkeypair -keystore "$t/stubs.p12" -storetype PKCS12 -storepass stubstub \
  -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=news.example \
  -ext SAN=dns:news.example,dns:blog.example,dns:site.example,dns:orders.example >/dev/null 2>&1
