#!/usr/bin/env bash
# Makes R.java for the app and every library package, and the resource apk Robolectric reads.
# Usage: aapt.sh MANIFEST APP_RES AAR_DIR FRAMEWORK_APK R_OUT_DIR RES_APK
set -euo pipefail
manifest=$1 app_res=$2 aars=$3 framework=$4 r_out=$5 res_apk=$6
res_args=(-S "$app_res")
packages=()
ordered=()
for first in com.android.support.design com.android.support.appcompat-v7; do
  [ -d "$aars/$first" ] && ordered+=("$aars/$first")
done
for dir in "$aars"/*; do
  case "$(basename "$dir")" in com.android.support.design|com.android.support.appcompat-v7) continue ;; esac
  ordered+=("$dir")
done
for dir in "${ordered[@]}"; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != com.brasarex ] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$r_out"
mkdir -p "$r_out" "$(dirname "$res_apk")"
assets=()
[ -d "$(dirname "$manifest")/assets" ] && assets=(-A "$(dirname "$manifest")/assets")
# library assets too (the Iconics typeface AARs keep their fonts in assets/fonts)
for dir in "${ordered[@]}"; do [ -d "$dir/assets" ] && assets+=(-A "$dir/assets"); done
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res_args[@]}" "${assets[@]}" \
  -J "$r_out" --extra-packages "$extra" -F "$res_apk"
