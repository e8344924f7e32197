/*
 * HTTP methods that signature authentication accepts; any other name fails HttpMethod.valueOf
 * there.
 */
package com.xiaomi.infra.galaxy.auth.authentication;

/**
 * HTTP方法
 */
public enum HttpMethod {
  GET,
  HEAD,
  PUT,
  POST,
  DELETE,
}
