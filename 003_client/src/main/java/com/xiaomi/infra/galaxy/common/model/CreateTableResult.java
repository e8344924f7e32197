/*
 * Answer to table creation, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class CreateTableResult extends BaseResult {
}
