#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars.txt) into target/classes and compiles the app's
# resources with theirs through aapt into R.java (target/generated-sources/r) and target/app.ap_.
set -e
cd target
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
res=(-S ../src/main/res)
packages=()
i=0
for aar in $(tr ':' ' ' < aars.txt); do
    i=$((i + 1)); dir=aar/$i
    unzip -qo "$aar" -d $dir
    for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
    [ -d $dir/res ] || continue
    # Debian's aapt (v1) reads the newer AAPT2 forms only in their older spelling.
    sed -i -E 's/<id name="([^"]*)"/<item type="id" name="\1"/g; s/(<attr) format="[^"]*" (name="android:)/\1 \2/g' $dir/res/values*/*.xml 2>/dev/null || true
    sed -i 's/"@id\//"@+id\//g' $dir/res/layout*/*.xml $dir/res/xml*/*.xml 2>/dev/null || true
    res+=(-S $dir/res)
done
# Only the packages whose R the library classes refer to get an R class.
used=$(grep -rhoaE '[a-zA-Z0-9_/]+/R\$[a-z]+' classes | sed 's#/R\$.*##; s#/#.#g' | sort -u)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -Fxf <(echo "$used") | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "$extra" -F app.ap_ 2>&1
