#!/usr/bin/env bash
# Links the app's resources with the unpacked libraries' resources using Debian's aapt:
#   $1 = the app's src/main, $2 = the unpacked AARs, $3 = this module's target folder.
# Writes the resource package Robolectric loads, the libraries' R classes (the app keeps its
# committed R.java), Robolectric's test_config.properties, and a newer-versioned package of this
# app that the update tests and the start hand to the release stand-in.
set -euo pipefail
main="$1"; aars="$2"; target="$3"
gen="$target/generated-sources/aapt"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$gen"; mkdir -p "$gen" "$target/test-classes/com/android/tools"
libres=(); pkgs=()
for lib in "$aars"/*/; do
  [ -d "$lib/res" ] || continue
  libres+=(-S "$lib/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
link() {
  aapt package -f --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
    -M "$main/AndroidManifest.xml" -S "$main/res" "${libres[@]}" -A "$main/assets" -I "$framework" \
    --custom-package com.norronex.gaspass --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "$@"
}
link -m -J "$gen" -F "$target/app.ap_"
rm -f "$gen/com/norronex/gaspass/R.java"
link --replace-version --version-code 20300 --version-name 2.3.0 -F "$target/MuuiShortlinks-2.3.0.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.norronex.gaspass
PROPS
