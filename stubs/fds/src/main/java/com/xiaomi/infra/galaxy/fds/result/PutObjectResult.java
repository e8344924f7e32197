package com.xiaomi.infra.galaxy.fds.result;

/** Stand-in for the object store client's put result: returned once the store has taken the object. */
public class PutObjectResult {
}
