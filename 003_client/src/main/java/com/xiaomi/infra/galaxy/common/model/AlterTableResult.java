/*
 * Answer to a table change, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class AlterTableResult extends BaseResult {
}
