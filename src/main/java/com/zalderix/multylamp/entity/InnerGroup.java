package com.zalderix.multylamp.entity;

/**
 * A group inside an outer group; LampManager keeps a list of them.
 */
public class InnerGroup {
}
