#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into target/classes (those of
# the test scope into target/test-classes), then lets Debian's aapt make the R classes of the app
# and of the libraries, and the resource package that Robolectric loads.
# Arguments: the build folder, the framework-res.apk to link against, the folder for R's sources,
# then the main and the test AARs, each list colon-separated.
set -euo pipefail
target=$1 framework=$2 r_sources=$3
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$r_sources"
res_args=() packages=()

unpack() { # $1: the AAR, $2: where its classes go; leaves its folder in $dir
    dir=$target/aars/$(basename "$1" .aar)
    rm -rf "$dir"
    unzip -q "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
}

IFS=: read -ra main_aars <<< "$4"
for aar in "${main_aars[@]}"; do
    unpack "$aar" "$target/classes"
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
IFS=: read -ra test_aars <<< "${5:-}"
for aar in "${test_aars[@]}"; do unpack "$aar" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$r_sources" -F "$target/resources.ap_"
