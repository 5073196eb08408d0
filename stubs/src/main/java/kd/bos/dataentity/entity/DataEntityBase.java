// Stand-in of the platform's data entity base: what every data entity answers, its primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
