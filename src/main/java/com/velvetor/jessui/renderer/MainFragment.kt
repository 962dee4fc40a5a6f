/*
 * A ContainerFragment that adds nothing to the inherited inflate and push behaviour.
 */
package com.velvetor.jessui.renderer

class MainFragment : ContainerFragment() {
}
