/*
 * Answer to a row delete, holding only the inherited result code.
 */
package com.xiaomi.infra.galaxy.common.model;

public class DeleteResult extends BaseResult {
}
