#!/usr/bin/env bash
# Puts the classes of each AAR that Maven copied into target/aar (and target/aar-test) on the
# class path, then compiles the app's resources with the AARs' into R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for a in $t/aar/*.aar $t/aar-test/*.aar; do
    [ -e "$a" ] || continue
    case "$a" in $t/aar-test/*) [ -e "$t/aar/$(basename "$a")" ] && continue ;; esac
    d=$t/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    out=$t/classes
    case "$a" in
        $t/aar-test/*) out=$t/test-classes ;;
        *)
            [ -d "$d/res" ] && res+=(-S "$d/res")
            [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            ;;
    esac
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
