#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, puts the unpacked AARs' classes on the class path (target/classes),
# makes R and the resource table with aapt, writes Robolectric's test_config.properties and compiles the
# sun.misc.BASE64Encoder stand-in for --patch-module.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/sunmisc"

for aar in "$target"/aar-files/*.aar; do
	name=$(basename "$aar" .aar)
	[ -d "$aars/$name" ] || unzip -qo "$aar" -d "$aars/$name"
done
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
	[ -f "$jar" ] || continue
	unzip -qqo "$jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
done

res=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	[ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^$' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
	--extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.callevo.electriccloset
PROPS

javac -nowarn --patch-module jdk.unsupported="$base/stubs/sunmisc" -d "$target/sunmisc" \
	"$base/stubs/sunmisc/sun/misc/BASE64Encoder.java"
