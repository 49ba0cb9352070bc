/*
 * Base class that gives xUtils tables a generated integer id.
 */
package com.zalderix.multylamp.entity;

import org.xutils.db.annotation.Column;

/**
 * The generated row id shared by SceneItem, DefaultSceneColor and ImageSelfDefine007.
 */
public abstract class EntityBase {
    /**
     * autoGen is left unset here, not false as in Room and User, so the database assigns the id.
     */
    @Column(name = "id", isId = true)
    private int id;
}
