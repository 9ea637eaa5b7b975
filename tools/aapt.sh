#!/usr/bin/env bash
# Builds what Robolectric's binary-resources mode needs, the way AGP would for a unit test:
#   target/robolectric/AndroidManifest.xml   the manifest, ${applicationId} -> its package
#   target/robolectric/resources.ap_         aapt(v1) apk: manifest + module res + every AAR's res
#   target/test-classes/**/R.class           R for the module package and every AAR package
#   target/test-classes/com/android/tools/test_config.properties   -> tells Robolectric about both
# usage: aapt.sh MODULE_TARGET_DIR MANIFEST_MODULE_DIR EXPLODED_AARS_DIR (both modules use 002's manifest and res)
set -euo pipefail
target=$1 module=$2 aars=$3
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/robolectric gen=$target/generated-test-sources/r classes=$target/test-classes
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$classes/com/android/tools"

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$module/src/main/AndroidManifest.xml" | head -1)
sed "s/\${applicationId}/$pkg/g" "$module/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

res=()
[ -d "$module/src/main/res" ] && res+=(-S "$module/src/main/res")   # first -S wins over the rest
extra=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$gen" -F "$out/resources.ap_"

"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 17 -d "$classes" $(find "$gen" -name R.java)

cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
EOF
