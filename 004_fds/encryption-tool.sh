#!/bin/sh
# Starts EncryptionToolMain with the classes and target/lib that `mvn -B install` leaves here.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$DIR/target/classes:$DIR/target/lib/*" com.xiaomi.infra.galaxy.fds.EncryptionToolMain "$@"
