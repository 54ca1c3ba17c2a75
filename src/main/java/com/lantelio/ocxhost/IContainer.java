/*
 * Methods of an ActiveX container object: create something by name, show or hide, set position and
 * size, and make another container. Each call may fail with IOException or AutomationException.
 */
package com.lantelio.ocxhost;

import com.lantelio.jintegra.AutomationException;

import java.io.IOException;

/**
 * The interface of the ActiveX container COM class wrapped by Container.
 */
public interface IContainer
{
   public Object create(String name) throws IOException, AutomationException;

   public void setVisible(boolean visible) throws IOException, AutomationException;

   public void move(int x, int y, int width, int height) throws IOException, AutomationException;

   public IContainer newContainer() throws IOException, AutomationException;
}
