/*
 * Wraps a list of MeunEntity items in one public field.
 */
package cc.ixladex.a_little_outfit.Entity;

import java.util.List;

public class MeumListEntity {
   public List<MeunEntity> meunEntitiesl;
}
