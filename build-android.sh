#!/usr/bin/env bash
# Maven's Android step (run by maven-antrun-plugin in generate-sources):
# unpacks every AAR listed in target/aars.txt, puts its classes.jar and libs/*.jar into
# target/classes, and runs Debian's aapt over the app's res and each AAR's res, making R for
# com.alnovel.android and every AAR package, plus target/resources.ap_ for Robolectric.
#   bash build-android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
android_jar=$2
root=$(pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$aars" "$target/classes" "$gen" "$target/assets"

list=$(tr ':' '\n' < "$target/aars.txt" | grep -v '^$' | sort)
if [ "$(cat "$aars/.list" 2>/dev/null)" != "$list" ]; then
  rm -rf "$aars" && mkdir -p "$aars"
  while read -r aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
    done
    rm -rf "$target/classes/META-INF"
    # aapt v1 reads no aapt2-era resources: rewrite them in the unpacked copy only.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+)%</dimen>#<item name="\1" type="fraction">\2%</item>#g'
      find "$dir/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      # <macro name="m">value</macro>: put each value where @macro/m is named, then drop the macro.
      macros=$(grep -rhoE '<macro name="[^"]*">[^<]*</macro>' "$dir/res" 2>/dev/null || true)
      if [ -n "$macros" ]; then
        while read -r m; do
          n=$(sed -E 's#<macro name="([^"]*)">.*#\1#' <<<"$m"); v=$(sed -E 's#<macro name="[^"]*">([^<]*)</macro>#\1#' <<<"$m")
          grep -rl "@macro/$n\b" "$dir/res" | xargs -r sed -i "s#@macro/$n\b#$v#g"
        done <<<"$macros"
        grep -rlE '<macro ' "$dir/res" | xargs -r sed -i -E 's#<macro name="[^"]*">[^<]*</macro>##g'
      fi
    fi
  done <<<"$list"
  echo "$list" > "$aars/.list"
fi

# The app's res first, then each AAR's; assets merged the same way.
res_args=(-S "$root/src/main/res")
packages=()
rm -rf "$target/assets" && mkdir -p "$target/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
for dir in "$aars"/*/; do
  [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$target/assets/"
  has_res=no
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && has_res=yes && res_args+=(-S "$dir/res")
  if [ $has_res = yes ] || [ -s "$dir/R.txt" ]; then
    pkg=$(grep -oE 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$android_jar" --extra-packages "$extra" -A "$target/assets" -J "$gen" \
  -F "$target/resources.ap_" 2>&1 | { grep -v 'nothing matches overlay' || true; }
