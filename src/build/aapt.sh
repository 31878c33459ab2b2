#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes into target/classes, resources into target/aars),
# rewrites the library resources that Debian's aapt (aapt1) cannot read, and runs aapt to make the
# R classes and resources.ap_ that Robolectric loads.
# Usage: aapt.sh <basedir> <target dir> <aars.txt>
set -euo pipefail
base=$1; target=$2; list=$3
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"; classes="$target/classes"; gen="$target/generated-sources/r"
rm -rf "$aars" "$gen"; mkdir -p "$aars" "$classes" "$gen"

res_args=(); packages=()
IFS=: read -r -a files < "$list" || true
for file in "${files[@]}"; do
  case "$file" in *.aar) ;; *) continue ;; esac
  name=$(basename "$file" .aar); dir="$aars/$name"
  mkdir -p "$dir"
  unzip -qo "$file" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
  [ -d "$dir/res" ] || continue
  # aapt1 rewrites: drop API 31+ folders, <id> tags, format on android: attrs, @id forward refs,
  # fraction dimens
  rm -rf "$dir"/res/*-v31 "$dir"/res/*-v34
  find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr[^>]*name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
    s/<dimen name="([^"]+)">(-?[0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;'
  find "$dir/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
  res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# The file that AGP writes for includeAndroidResources: Robolectric loads resources from it.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lordeno.v3
PROPS
