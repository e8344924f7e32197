// Stand-in for the cluster scheduler service client library's kinds of credential.
package com.xiaomi.infra.galaxy.rpc.thrift;

public enum UserType {
  APP_SECRET
}
