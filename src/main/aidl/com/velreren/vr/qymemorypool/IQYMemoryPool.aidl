package com.velreren.vr.qymemorypool;

interface IQYMemoryPool {
    FileDescriptor getMemoryHandler(String name);
    int attachShareMemory(String name, int size);
    int detachShareMemory(String name);
    int dump();
}
