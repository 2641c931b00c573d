#!/usr/bin/env bash
# Builds one program's resources with Debian's aapt: R.java sources, a resource APK and the
# test_config.properties that points Robolectric at them. The calling app's run also explodes the
# support library AARs copied by maven-dependency-plugin and puts their classes on the class path.
#
# usage: android-res.sh <basedir> <target-dir> <name> <manifest> <res-dir> <app-package> [libs]
set -euo pipefail
BASE=$1 TARGET=$2 NAME=$3 MANIFEST=$4 RES=$5 APP_PKG=$6 LIBS=${7:-}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

EXPLODED=$TARGET/aar/exploded
GEN=$TARGET/generated-sources/aapt-$NAME
OUT=$TARGET/aapt-$NAME
CFG=$TARGET/robolectric-$NAME/com/android/tools
rm -rf "$GEN" "$OUT" "$CFG"
mkdir -p "$GEN" "$OUT" "$CFG" "$TARGET/classes"

RES_ARGS=(-S "$RES")
PKGS=()
if [ -n "$LIBS" ]; then
  rm -rf "$EXPLODED"; mkdir -p "$EXPLODED"
  : > "$OUT/aars.txt"
  for aar in "$TARGET"/aar/main/*.aar; do
    [ -e "$aar" ] || continue
    d=$EXPLODED/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$TARGET/classes"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$TARGET/classes"; done
    echo "$d" >> "$OUT/aars.txt"
  done
  # library res after the app's, dependents before their dependencies
  declare -A seen=()
  ordered=()
  for a in ${LIB_ORDER:-}; do
    for d in $(cat "$OUT/aars.txt"); do
      case "$(basename "$d")" in *."$a"-[0-9]*) ordered+=("$d"); seen[$d]=1;; esac
    done
  done
  for d in $(cat "$OUT/aars.txt"); do [ -n "${seen[$d]:-}" ] || ordered+=("$d"); done
  # test-scope AARs (androidx.test parts of Robolectric): classes only, onto the test class path
  rm -rf "$TARGET/test-aar-classes"; mkdir -p "$TARGET/test-aar-classes"
  for aar in "$TARGET"/aar/test/*.aar; do
    [ -e "$aar" ] || continue
    d=$EXPLODED/test-$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$TARGET/test-aar-classes"
  done
  for d in "${ordered[@]}"; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  done
fi
EXTRA=$(printf '%s\n' "${PKGS[@]+"${PKGS[@]}"}" | sed '/^$/d' | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" ${EXTRA:+--extra-packages "$EXTRA"} -J "$GEN" -F "$OUT/resources.ap_"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt $NAME: $(find "$GEN" -name R.java | wc -l) R.java files"
