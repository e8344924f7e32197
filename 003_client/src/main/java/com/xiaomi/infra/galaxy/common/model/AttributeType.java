package com.xiaomi.infra.galaxy.common.model;

/** The type of a table attribute's values: text, a whole number, a number, true or false. */
public enum AttributeType {
    STRING, INT, DOUBLE, BOOL
}
