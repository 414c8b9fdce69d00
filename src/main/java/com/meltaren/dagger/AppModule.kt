package com.meltaren.dagger

import dagger.Module

// Empty: nothing creates AppComponent, so the module provides nothing yet.
@Module
class AppModule
