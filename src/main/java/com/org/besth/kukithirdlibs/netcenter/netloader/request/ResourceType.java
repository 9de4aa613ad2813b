/*
 * Kinds of image source; each load task subclass sets one in its constructor.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.request;

/**
 * 用途 资源的类型
 */
public enum ResourceType {
    Network,
    File,
    Resource
}
