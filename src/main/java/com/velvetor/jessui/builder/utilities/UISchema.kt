/*
 * Holds the vocabulary of UI schema documents as three enums: property keys, layout element types
 * and control kinds. Each constant carries its string form. Each enum offers a from() lookup that
 * returns null instead of throwing when nothing matches.
 */
package com.velvetor.jessui.builder.utilities

import java.util.NoSuchElementException

class UISchema {

    /**
     * The key strings are lower camel case and differ from the constant names, which matters for
     * from().
     */
    enum class Keys(val key: String) {
        Control("control"),
        Default("default"),
        Description("description"),
        Disabled("disabled"),
        Enum("enum"),
        EnumNames("enumNames"),
        Extra("extra"),
        Items("items"),
        ItemsType("itemsType"),
        Label("label"),
        Nested("nested"),
        Placeholder("placeholder"),
        Properties("properties"),
        ReadOnly("readOnly"),
        Required("required"),
        Scope("scope"),
        Type("type"),
        UniqueItems("uniqueItems"),
        Order("order"),
        Value("value");


        companion object {
            /**
             * Matches on the constant name, not the key string, so from("Label") gives Label while
             * from("label") gives null. The first() call throws NoSuchElementException on no
             * match, and that is turned into null.
             */
            fun from(findValue: String): UISchema.Keys? =
                try {
                    UISchema.Keys.values().first {
                        it.name == findValue
                    }
                } catch (e: NoSuchElementException) {
                    null
                }
        }
    }

    /**
     * These strings equal the constant names, so matching by name also matches the type string.
     */
    enum class Types(val type: String) {
        VLayout("VLayout"),
        HLayout("HLayout"),
        Control("Control"),
        Group("Group");

        companion object {
            fun from(findValue: String): Types? =
                try {
                    values().first { it.name == findValue }
                } catch (e: NoSuchElementException) {
                    null
                }
        }
    }

    enum class Controls(val type: String) {
        Checkbox("Checkbox"),
        Selector("Selector"),
        Text("Text"),
        Textarea("Textarea"),
        Number("Number"),
        Integer("Integer"),
        DateSelector("DateSelector"),
        TimeSelector("TimeSelector"),
        DateTimeSelector("DateTimeSelector");

        companion object {
            /**
             * Like the other lookups, this is case-sensitive, so "checkbox" returns null.
             */
            fun from(findValue: String): Controls? =
                try {
                    values().first { it.name == findValue }
                } catch (e: NoSuchElementException) {
                    null
                }
        }
    }
}
