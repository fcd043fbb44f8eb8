#!/usr/bin/env bash
# Makes what Maven can't: the androidx AARs' classes on one jar, their res packaged with the app's by
# aapt (R classes and the resource apk), and the Robolectric test config that points at them.
# Output goes to .build/, which the pom's android-libs profile then puts on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
B=.build
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B"
mvn -q -B -Paars dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$B/aar"

mkdir -p "$B/classes" "$B/res" "$B/r" "$B/test-config/com/android/tools"
packages=()
for aar in "$B"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/x/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$B/classes"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$B/res/$name"
    # Debian's aapt reads neither <id name="x"/> nor the android:lStar attr of newer platforms.
    find "$B/res/$name" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Android 10's framework-res lacks dataExtractionRules (API 31): aapt gets the manifest without it,
# Robolectric reads the whole one.
sed 's/android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
res_args=(-S src/main/res)
for d in "$B"/res/*; do res_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$B/r" -F "$B/resources.ap_"
# The app's own R.java is in src/main/java, with the same ids (res/values/public.xml).
rm -f "$B/r/com/quarovan/app/R.java"
javac -nowarn -d "$B/classes" $(find "$B/r" -name R.java)
jar cf "$B/android-libs.jar" -C "$B/classes" .

cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$B/resources.ap_
android_custom_package=com.quarovan.app
PROPS
