#!/bin/sh
# Stand-in servers: starts stubserver.StubServer (ports 80/443 on 127.0.0.1) from the Maven test class path.
set -e
cd "$(dirname "$0")/../.."
sh stubs/server/setup.sh target/stub
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/stub/classpath.txt
exec java -cp "target/test-classes:target/classes:$(cat target/stub/classpath.txt)" \
  -Dstub.root=stubs/server -Dstub.keystore=target/stub/stub-keystore.p12 stubserver.StubServer
