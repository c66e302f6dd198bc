#!/bin/bash
# Build step, run by Maven in generate-sources: unpacks the libraries that the dependency plugin
# copied to target/libs (main ones into target/classes, test ones into target/test-classes),
# packages src/main/res with the libraries' res into target/resources.ap_ for Robolectric, and
# compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar/main aar/test classes test-classes gen
for scope in main test; do
    out=classes && [ $scope = test ] && out=test-classes
    for lib in libs/$scope/*; do
        case $lib in
        *.aar)
            dir=aar/$scope/$(basename "$lib" .aar)
            unzip -qo "$lib" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $out; done ;;
        *) unzip -qo "$lib" -d $out ;;
        esac
    done
done
# aapt v1 knows neither android:lStar (API 31) nor ids written as <id name=".."/>.
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
res=() packages=()
for dir in aar/main/*; do
    [ -s "$dir/R.txt" ] || continue
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
# A library package as --custom-package keeps aapt from writing a second ren.weichao.bark.mobile.R.
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen \
    --custom-package "${packages[0]}" --extra-packages "$extra" -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
