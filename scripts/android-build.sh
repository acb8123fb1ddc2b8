#!/usr/bin/env bash
# Turns the AARs that Maven resolved into what javac and Robolectric can read:
# each AAR's classes.jar (and libs/*.jar) is unpacked into the classes folder,
# and one aapt run over the app's, Capacitor's and every AAR's resources writes
# R.java for all their packages and the resource apk that Robolectric loads.
# Usage: android-build.sh BASEDIR CAPACITOR_DIR
set -euo pipefail

base=$1
capacitor=$2
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # AAR folder, classes folder
	local aar=$1 out=$2 jar
	mkdir -p "$out"
	for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out"
	done
	return 0
}

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"

res_args=()
packages=(com.getcapacitor.android)
for file in "$target"/aars/*.aar; do
	name=$(basename "$file" .aar)
	dir=$target/aar/$name
	unzip -qo "$file" -d "$dir"
	unpack_classes "$dir" "$target/classes"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		# aapt v1 reads ids only as <item type="id"/>, and knows no android:lStar (API 31):
		# androidx.core's ColorStateListItem gets a local attr, so its R field stays.
		find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
			-e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
			-e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

for file in "$target"/test-aars/*.aar; do
	[ -f "$file" ] || continue
	dir=$target/aar/test-$(basename "$file" .aar)
	unzip -qo "$file" -d "$dir"
	unpack_classes "$dir" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-I "$framework" \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" \
	-S "$capacitor/src/main/res" \
	"${res_args[@]}" \
	-A "$capacitor/src/main/assets" \
	-J "$target/generated-sources/r" \
	--extra-packages "$extra" \
	-F "$target/app-resources.ap_"
