#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into $1/aar-files: its classes go into this module's classes
# (test-only AARs keep theirs apart), its res/ and manifest into $1/aars/<name> for the app's aapt
# link, with the textual fixes that let Debian's aapt 1 read resources written for aapt2.
set -euo pipefail
target="$1"
mkdir -p "$target/classes" "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  out="$target/aars/$name"
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$out" 2>/dev/null || true
  [ "$name" = monitor ] || { [ -f "$out/classes.jar" ] && unzip -qq -o "$out/classes.jar" -d "$target/classes"; }
  [ -d "$out/res" ] || continue
  find "$out/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' \
    -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g'
  find "$out/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
done
