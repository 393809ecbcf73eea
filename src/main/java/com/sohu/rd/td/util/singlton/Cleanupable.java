package com.sohu.rd.td.util.singlton;

/*
 * 支持cleanup方法的接口，实现该方法的类对象会在程序退出时自动被调用其cleanup方法，
 * 并且第一个被cleanup的对象一定是最后一个实例化的对象，也就是说，如果有一个对象依赖于
 * 另外一个对象，那么最开始的被cleanup的对象一定是被依赖的哪个，从而避免被依赖的哪个
 * 对象已被grabage掉而难于做cleanup的问题。
 * 注意，这个类并没有实现java.lang.Cloneable接口。单例类一定不要作克隆，也就是一个进程中只允许存在一个当前类的对象。
 * 否则，由于cleanup只会被调用一次，会导致其他的对象cleanup时由于对象内部的相关资源已经被cleanup了而发生错误。
 */
public interface Cleanupable
{
    /*
     * 当程序传递到这个方法时，说明jvm已经退出，可以做比较重要的清理工作。
     * 注意，其一，如果要在cleanup方法中输出重要信息的时候，应用System.err.println之类的方法直接输出，
     * 而不应直接调用日志系统，因为日志系统（比如log4j）可能会依赖j其他的类库，
     * 而在jvm退出过程中，其他类库可能已经非法了。
     * 其二，程序员在实现该方法的时候，一定要把该方法写得强壮些，不能因为自己的实现问题而妨碍其他正常的cleanup
     * 方法）调用。
     */
    public void cleanup();
}
