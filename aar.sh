#!/usr/bin/env bash
# Joins the AARs that Maven copied to target/aar to the build: their classes go to target/classes, and
# Debian's aapt links their res/ with the app's, writing R for the app and for every library
# package, and the resource package (target/resources.ap_) that Robolectric loads. Files are only
# replaced when their content changes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/generated-sources/r
res=() packages=()
for file in $t/aar/*.aar; do
  aar=$t/aar/$(basename "$file" .aar)/
  if [ ! "$aar.merged" -nt "$file" ]; then
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    # aapt 1 reads <item type="id"> but not the <id> tag of newer AARs.
    [ -d "$aar"res ] && find "$aar"res -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    touch "$aar.merged"
  fi
  [ -d "$aar"res ] && res+=(-S "$aar"res)
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
out=$(mktemp -d "$t/aapt.XXXX"); mkdir "$out/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J "$out/r" --extra-packages "$extra" -F "$out/resources.ap_"
(cd "$out/r" && find . -name R.java) | while read -r r; do
  cmp -s "$out/r/$r" "$t/generated-sources/r/$r" || { mkdir -p "$(dirname "$t/generated-sources/r/$r")"; mv "$out/r/$r" "$t/generated-sources/r/$r"; }
done
cmp -s "$out/resources.ap_" $t/resources.ap_ || mv "$out/resources.ap_" $t/resources.ap_
rm -rf "$out"
