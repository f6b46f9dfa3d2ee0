#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml); can also be run by hand from the
# project root after `mvn dependency:build-classpath` wrote the AAR lists. It:
#  1. unpacks every AAR: runtime-scope classes.jar (+ libs/*.jar) into target/classes,
#     test-only AARs into a separate folder (Surefire's additionalClasspathElements);
#  2. runs one `aapt package` over the app's res and every AAR's res: R classes + resource apk;
#  3. runs stubs/server/setup.sh target/stub when that file exists.
# Idempotent (work is skipped when its inputs did not change) and quiet unless something fails.
set -euo pipefail

BASE_DIR=$(pwd)
TARGET_DIR=${TARGET_DIR:-$BASE_DIR/target}
CLASSES_DIR=${CLASSES_DIR:-$TARGET_DIR/classes}
TEST_AAR_CLASSES_DIR=${TEST_AAR_CLASSES_DIR:-$TARGET_DIR/test-aar-classes}
AAR_LIST_RUNTIME=${AAR_LIST_RUNTIME:-$TARGET_DIR/aar-runtime.txt}
AAR_LIST_TEST=${AAR_LIST_TEST:-$TARGET_DIR/aar-test.txt}
GEN_DIR=${GEN_DIR:-$TARGET_DIR/generated-sources/aapt}
RESOURCE_APK=${RESOURCE_APK:-$TARGET_DIR/app-resources.apk}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
ANDROID_PACKAGE=${ANDROID_PACKAGE:-ru.telnovel.betstand_android}
MANIFEST=$BASE_DIR/src/main/AndroidManifest.xml
RES_DIR=$BASE_DIR/src/main/res
ASSETS_DIR=$BASE_DIR/src/main/assets
AAR_DIR=$TARGET_DIR/aars
LOG=$TARGET_DIR/prepare-android.log

mkdir -p "$TARGET_DIR" "$CLASSES_DIR" "$TEST_AAR_CLASSES_DIR" "$GEN_DIR" "$AAR_DIR"
: >"$LOG"

fail() {
  echo "prepare-android: $*" >&2
  if [ -s "$LOG" ]; then echo "---- $LOG ----" >&2; tail -n 60 "$LOG" >&2; fi
  exit 1
}
# run a command with its output in the log; show the log on failure
run() { "$@" >>"$LOG" 2>&1 || fail "failed: $*"; }

for t in jar; do command -v "$t" >/dev/null || fail "'$t' not found (a JDK is needed)"; done
[ -f "$AAR_LIST_RUNTIME" ] || fail "$AAR_LIST_RUNTIME missing (run through Maven: mvn generate-sources)"
[ -f "$AAR_LIST_TEST" ] || fail "$AAR_LIST_TEST missing (run through Maven: mvn generate-sources)"

# read a path-separator list into lines
list_of() { tr ':' '\n' <"$1" | sed '/^[[:space:]]*$/d'; }
mapfile -t RUNTIME_AARS < <(list_of "$AAR_LIST_RUNTIME")
mapfile -t ALL_TEST_AARS < <(list_of "$AAR_LIST_TEST")
TEST_AARS=()
for a in "${ALL_TEST_AARS[@]}"; do
  keep=1
  for r in "${RUNTIME_AARS[@]}"; do [ "$a" = "$r" ] && { keep=0; break; }; done
  [ $keep = 1 ] && TEST_AARS+=("$a")
done

# unpack one AAR into target/aars/<name>/ (once per AAR file) and print that folder
unpack_aar() {
  local aar=$1 name dir
  # the group's last part keeps same-named AARs apart (android.arch.core and .lifecycle runtime-1.1.1)
  name=$(basename "${aar%/*/*/*}")-$(basename "$aar" .aar)
  dir=$AAR_DIR/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar") >>"$LOG" 2>&1 || fail "cannot unpack $aar"
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

# extract an unpacked AAR's classes.jar and libs/*.jar into a class folder (once)
extract_classes() {
  local dir=$1 dest=$2 stamp j
  stamp=$dest/.aar-$(basename "$dir")
  [ -f "$stamp" ] && [ ! "$dir/.unpacked" -nt "$stamp" ] && return 0
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && jar xf "$j") >>"$LOG" 2>&1 || fail "cannot extract $j"
  done
  rm -rf "$dest/META-INF"   # manifests of the jars, not needed
  touch "$stamp"
}

RES_ARGS=()
EXTRA_PACKAGES=()
for aar in "${RUNTIME_AARS[@]}"; do
  [ -f "$aar" ] || fail "AAR not found: $aar"
  dir=$(unpack_aar "$aar")
  extract_classes "$dir" "$CLASSES_DIR"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' <"$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] || fail "no package in $dir/AndroidManifest.xml"
    case " ${EXTRA_PACKAGES[*]-} " in *" $pkg "*) ;; *) EXTRA_PACKAGES+=("$pkg") ;; esac
  fi
done
for aar in "${TEST_AARS[@]}"; do
  [ -f "$aar" ] || fail "AAR not found: $aar"
  dir=$(unpack_aar "$aar")
  extract_classes "$dir" "$TEST_AAR_CLASSES_DIR"
done

# aapt: R classes for the app and every AAR package with resources, and the resource apk
if [ -f "$MANIFEST" ]; then
  command -v aapt >/dev/null || fail "aapt not found (apt-get install aapt android-framework-res)"
  [ -f "$FRAMEWORK_RES" ] || fail "$FRAMEWORK_RES not found (apt-get install android-framework-res)"
  APP_RES=()
  [ -d "$RES_DIR" ] && APP_RES=(-S "$RES_DIR")
  ASSETS=()
  [ -d "$ASSETS_DIR" ] && ASSETS=(-A "$ASSETS_DIR")
  EXTRA=()
  [ ${#EXTRA_PACKAGES[@]} -gt 0 ] && EXTRA=(--extra-packages "$(IFS=:; echo "${EXTRA_PACKAGES[*]}")")
  CMD=(aapt package -f -m -M "$MANIFEST" -I "$FRAMEWORK_RES" "${APP_RES[@]}" "${RES_ARGS[@]}"
       "${ASSETS[@]}" --auto-add-overlay "${EXTRA[@]}" -J "$GEN_DIR" -F "$RESOURCE_APK")
  # skip when the same command already ran and no input is newer than its output
  STAMP=$TARGET_DIR/aapt.cmd
  fresh=0
  if [ -f "$RESOURCE_APK" ] && [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "${CMD[*]}" ] \
     && [ -f "$GEN_DIR/${ANDROID_PACKAGE//.//}/R.java" ] \
     && [ -z "$(find "$MANIFEST" "$RES_DIR" "$ASSETS_DIR" -newer "$RESOURCE_APK" -print -quit 2>/dev/null)" ]; then
    fresh=1
  fi
  if [ $fresh = 0 ]; then
    rm -f "$RESOURCE_APK" "$STAMP"
    rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR"
    "${CMD[@]}" >>"$LOG" 2>&1 || fail "aapt failed: ${CMD[*]}"
    echo "${CMD[*]}" >"$STAMP"
  fi
else
  echo "prepare-android: $MANIFEST missing, aapt skipped (no R class, no resource apk)" >&2
fi

# the stand-in server's hosts file and key stores
SETUP=$BASE_DIR/stubs/server/setup.sh
if [ -f "$SETUP" ]; then
  run bash "$SETUP" "$TARGET_DIR/stub"
fi
exit 0
