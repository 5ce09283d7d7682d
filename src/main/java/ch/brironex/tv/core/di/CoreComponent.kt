/*
 * Declares a singleton Dagger component built from CoreModule, exposing no provision methods.
 */
package ch.brironex.tv.core.di

import dagger.Component
import javax.inject.Singleton

@Component(modules = [CoreModule::class])
@Singleton
interface CoreComponent
