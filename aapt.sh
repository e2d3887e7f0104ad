#!/bin/sh
# Compiles AndroidManifest.xml, res/ and assets/ with Debian's aapt into the resource package that
# Robolectric loads, and checks that aapt gives every resource the id that R.java names.
# Usage: sh aapt.sh <build directory>
set -e
cd "$(dirname "$0")"
out=${1:-target}
main=src/main
mkdir -p "$out/aapt-r" "$out/classes/com/android/tools"
aapt package -f -m -J "$out/aapt-r" -M $main/AndroidManifest.xml -S $main/res -A $main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"

# Each "class.name=value" of aapt's R must stand with the same value in R.java.
ids() { awk '/class [a-z_]+ /{c=$5} /int [A-Za-z_]+ *= *0x/{sub(/;.*/,""); sub(/.* int /,""); gsub(/ /,""); print c"."$0}' "$1" | sort; }
ids "$out/aapt-r/app/daftar/notes/R.java" > "$out/aapt-r/ids.aapt"
ids $main/java/app/daftar/notes/R.java > "$out/aapt-r/ids.given"
missing=$(comm -23 "$out/aapt-r/ids.aapt" "$out/aapt-r/ids.given")
if [ -n "$missing" ]; then
    echo "aapt gives ids that R.java does not hold:" >&2
    echo "$missing" >&2
    exit 1
fi

base=$(pwd)
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/$main/AndroidManifest.xml
android_merged_resources=$base/$main/res
android_merged_assets=$base/$main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=app.daftar.notes
PROPS
