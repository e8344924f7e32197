/*
 * Answer to table deletion, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class DeleteTableResult extends BaseResult {
}
