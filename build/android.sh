#!/usr/bin/env bash
# Unpacks the AAR libraries onto the class path, links all resources with Debian's aapt (v1) into R.java and
# target/resources.ap_, and writes the config Robolectric reads. Run by Maven (generate-sources): android.sh JETIFIER_CP FRAMEWORK_APK
set -euo pipefail
cd "$(dirname "$0")/.."
jetifier_cp=$1 framework=$2
t=target
rm -rf $t/aars/x $t/assets $t/generated-sources/r
mkdir -p $t/aars/x $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res_dirs=() packages=()
for aar in $t/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aars/x/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Jetify libraries built on android.support that hold no androidx classes.
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -a 'android/support/' >/dev/null \
            && ! unzip -l "$dir/classes.jar" | grep -q ' androidx/'; then
        java -cp "$jetifier_cp" build/Jetify.java "$aar" "$t/aars/$name-jetified.aar"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$t/aars/$name-jetified.aar" -d "$dir"
    fi
    # Libraries the app uses go with its classes; the ones only the tests bring go with the tests.
    out=$t/test-classes
    [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$out"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $t/assets/
    [ -f "$t/aars/main/$name.aar" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # Forms aapt v1 rejects in library resources.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done
cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A $t/assets -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
base=$(pwd)/$t
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$base/assets
android_resource_apk=$base/resources.ap_
android_custom_package=com.drarovo.ice
PROPS
