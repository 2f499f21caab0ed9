#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes into target/classes, and compiles the app's resources with
# Debian's aapt into target/generated-sources/r (R.java, with the libraries' R classes) and
# target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=$PWD/target
unpacked=$target/aar-unpacked

if [ ! -f "$unpacked/.done" ] || [ pom.xml -nt "$unpacked/.done" ]; then
  rm -rf "$unpacked"
  mkdir -p "$unpacked" "$target/classes"
  for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    # aapt 1 does not know AAPT2's <id name="x"/> shorthand.
    if [ -d "$dir/res" ]; then
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
  done
  touch "$unpacked/.done"
fi

# Framework attributes newer than framework-res.apk (API 29) that library resources use; the ids
# are those of android-all 15's android.R$attr.
extra=$target/framework-extra
if [ ! -f "$extra/extra.apk" ]; then
  mkdir -p "$extra/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
  {
    echo '<resources>'
    for pair in lStar:float:0x01010647 windowSplashScreenBackground:color:0x0101062c \
                windowSplashScreenAnimatedIcon:reference:0x0101062d \
                windowSplashScreenAnimationDuration:integer:0x0101062e \
                windowSplashScreenIconBackgroundColor:color:0x01010630; do
      IFS=: read -r name format id <<< "$pair"
      echo "  <attr name=\"$name\" format=\"$format\"/>"
      echo "  <public type=\"attr\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'
  } > "$extra/res/values/attrs.xml"
  aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra/extra.apk" 2>/dev/null
fi

res_args=()
packages=()
for dir in "$unpacked"/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/r"
rm -f "$target/resources.ap_"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" -I "$extra/extra.apk" \
  --extra-packages "$extra_packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1 \
  | grep -v -E 'entryCount|entry count|Package not found|^\s*$' || true
[ -f "$target/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
