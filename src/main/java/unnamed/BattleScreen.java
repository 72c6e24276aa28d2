/*
 * Runs one turn-based battle screen, driven by server command strings and key presses. handleItems
 * passes each queued string to handleCommand, which adds combatants, opens or closes the command
 * menu, stores skill, item and pet names, and queues timed ActionCommand objects. paint draws the
 * background, the title and the combatants with their hp bars. It then runs every action that is
 * due; these spawn VisualEffect objects and move combatants. Last it draws the effects, the
 * countdown and the menu. handleKey reads menuCursor (main menu row, -1 when hidden), menuMode
 * (target selection, -1 when off), targetIndex and pendingAction, and sends the player's choice
 * with GameEngine.send. endTurn decides whether a second selection round follows for ownPetSlot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class BattleScreen implements Paintable {
   /**
    * The screen size is copied once, at construction; layout maths in this class uses these
    * copies, while clipping and name clamping read GameEngine.width and height directly.
    */
   public int screenWidth = unnamed.GameEngine.width;
   public int screenHeight = unnamed.GameEngine.height;
   /**
    * Combatant objects in the order their "<r>person" commands arrived. targetIndex indexes this
    * list, and findPerson searches it by id.
    */
   public Vector persons = new Vector();
   /**
    * ActionCommand queue. paint runs actions from the front and stops at the first one whose
    * startTime is still in the future, so later actions wait behind it.
    */
   public Vector actions = new Vector();
   /**
    * Active VisualEffect objects. Each one is drawn on every paint and dropped once its draw call
    * returns true.
    */
   public Vector effects = new Vector();
   /**
    * Main menu row 0 to 3; -1 hides the menu and turns off menu key handling. In the normal round
    * the rows are attack, item, skill and escape. While autoFighting is set, row 0 sends "peta ",
    * row 2 shows petName and row 3 sends "pete".
    */
   public byte menuCursor;
   /**
    * -1 means no target selection. Any other value is the mode passed to matchesTarget: 0 is an
    * unhighlighted left-side combatant, 1 an unhighlighted right-side one, 5 the combatant whose
    * id equals targetId, and 6 a highlighted left-side one.
    */
   public byte menuMode = -1;
   /**
    * Index into persons of the selected target. It is a byte, so only the first 128 combatants can
    * be reached.
    */
   public byte targetIndex;
   /**
    * Set to 6 by the round-end action. paint counts it down and reopens the menu when it reaches
    * 0, then parks it at -1 so the menu opens only once.
    */
   public byte delayTimer;
   /**
    * Names passed to chat.showChat from the menu; null makes the menu print a "nothing available"
    * line instead.
    */
   public String skillName;
   public String petName;
   public String itemName;
   /**
    * Compared only by mode 5 of matchesTarget; nothing in this class assigns it.
    */
   public int targetId;
   /**
    * True during the second selection round that endTurn opens when ownPetSlot is above 0; endTurn
    * clears it again after that round.
    */
   public boolean autoFighting;
   /**
    * Set by "<r>endfight"; it stops the round-end action from scheduling the next menu.
    */
   public boolean fightEnded;
   /**
    * Top-left corner of titleImage; paint draws a box from 4 pixels above and left of it to the
    * screen's far edges.
    */
   public int titleX;
   public int titleY;
   public Image titleImage;
   public Image bloodImage;
   public Image autoIcon;
   /**
    * Menu countdown, started at 25. It is negative when stopped, and when it runs below 0 in
    * paint, target selection is cancelled once.
    */
   public int countdown;
   /**
    * Set when a menu or target choice is open. drawPersons draws hp bars only while it is true.
    */
   public boolean redraw;
   /**
    * Command prefix, ending in a space, to which the chosen target's id is appended on
    * confirmation.
    */
   public String pendingAction;
   /**
    * Digit taken from "<r>ownpet". Above 0, endTurn starts a pet round, and escaping does not set
    * battleStatus by itself.
    */
   public int ownPetSlot;
   /**
    * Loaded on the first runAction call and kept for the rest of the battle.
    */
   public SpriteSheet spriteSheet;

   static {
      // Registers the class with MultiME under a fixed key as soon as the class is initialised.
      MultiME.classLoaded("OO00OO");
   }

   public BattleScreen() {
      this.autoIcon = unnamed.GameEngine.loadImage("auto");
      int index = 0;

      // blank out queued "<pmg" messages left over from before the battle
      String message;
      // Matching entries are blanked rather than removed, so the indices and size stay stable
      // while the loop walks the vector.
      while(index < unnamed.GameEngine.messages.size()) {
         if((message = (String)unnamed.GameEngine.messages.elementAt(index)).startsWith("<pmg")) {
            unnamed.GameEngine.messages.setElementAt("", index);
         }

         ++index;
      }

      // Drops pending chat lines and closes the chat menu so nothing from before the battle
      // overlays the fight.
      unnamed.GameEngine.chat.pending.removeAllElements();
      unnamed.GameEngine.chat.pendingCount = 0;
      unnamed.GameEngine.chat.menuOpen = false;
   }

   /**
    * Returns -1000 for every key. A keyCode of -1000 is passed straight through, and digit maps
    * the keys '0' to '9' to 0 to 9. Main menu handling takes priority over target selection, and
    * neither runs while GameEngine.autoBattle is set. Judged by how they are used, gameAction 1
    * and 6 move up and down, gameAction 8 or keyCode -6 confirms, and keyCode -7 goes back.
    */
   public final int handleKey(int keyCode) {
      if(keyCode == -1000) {
         return -1000;
      } else {
         int digit = keyCode - 48;
         int gameAction = unnamed.GameEngine.getAction(keyCode);
         boolean autoMode = unnamed.GameEngine.autoBattle;
         if(digit != 1 && digit != 3 && digit != 7) {
            // Key 9 is sent on its own fixed string, whatever menu is open.
            if(digit == 9) {
               unnamed.GameEngine.send("~f9");
            } else {
               Combatant target;
               if(this.menuCursor >= 0 && !autoMode) {
                  if(gameAction == 1) {
                     // Moving up from row 0 wraps to row 3, and moving down from row 3 wraps to
                     // row 0.
                     --this.menuCursor;
                     if(this.menuCursor < 0) {
                        this.menuCursor = 3;
                     }
                  } else if(gameAction == 6) {
                     ++this.menuCursor;
                     if(this.menuCursor > 3) {
                        this.menuCursor = 0;
                     }
                  } else if(gameAction == 8 || keyCode == -6) {
                     // The pet round: row 0 starts picking a right-side target in mode 1, and row
                     // 3 sends "pete", marks the turn done and lets endTurn clear autoFighting.
                     if(this.autoFighting) {
                        if(this.menuCursor == 0) {
                           this.menuMode = 1;
                           this.redraw = true;
                           this.targetIndex = 0;
                           this.pendingAction = "peta ";
                           // With targetIndex 0 a forward search checks indices 1 onward first and
                           // index 0 last, so the first match after the list head is preselected.
                           this.selectTarget(this.menuMode, true);
                        } else if(this.menuCursor == 1) {
                           if(this.itemName == null) {
                              unnamed.GameEngine.chat.showLine("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                           } else {
                              unnamed.GameEngine.chat.showChat(this.itemName, true);
                           }

                           this.menuCursor = -1;
                        } else if(this.menuCursor == 2) {
                           if(this.petName == null) {
                              unnamed.GameEngine.chat.showLine("<pmg(g:z)>你的副官还没有学会任何技能。");
                           } else {
                              unnamed.GameEngine.chat.showChat(this.petName, true);
                           }
                        } else {
                           unnamed.GameEngine.send("pete");
                           unnamed.GameEngine.battleStatus = 1;
                           this.endTurn();
                        }

                        // Every confirmation in the pet round hides the menu, including row 2,
                        // which does not hide it itself.
                        this.menuCursor = -1;
                     } else if(this.menuCursor == 0) {
                        this.menuMode = 1;
                        this.redraw = true;
                        this.targetIndex = 0;
                        this.pendingAction = "attack ";
                        this.selectTarget(this.menuMode, true);
                        this.menuCursor = -1;
                     } else if(this.menuCursor == 1) {
                        if(this.itemName == null) {
                           unnamed.GameEngine.chat.showLine("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        } else {
                           unnamed.GameEngine.chat.showChat(this.itemName, true);
                        }

                        this.menuCursor = -1;
                     } else if(this.menuCursor == 2) {
                        if(this.skillName == null) {
                           unnamed.GameEngine.chat.showLine("<pmg(g:z)>你还没有学会任何战斗技能。");
                        } else {
                           unnamed.GameEngine.chat.showChat(this.skillName, true);
                        }

                        this.menuCursor = -1;
                     } else {
                        // Escape sets battleStatus only when there is no pet; with a pet, endTurn
                        // opens the pet round instead.
                        unnamed.GameEngine.send("escape");
                        if(this.ownPetSlot == 0) {
                           unnamed.GameEngine.battleStatus = 1;
                        }

                        this.menuCursor = -1;
                        this.endTurn();
                     }

                     // Sent after every confirmation on the main menu, whichever row was chosen.
                     unnamed.GameEngine.sendCommand("<r>fmenu", 'a');
                  }
               } else if(this.menuMode >= 0 && !autoMode) {
                  if(gameAction != 8 && keyCode != -6) {
                     if(gameAction == 1) {
                        this.selectTarget(this.menuMode, false);
                     } else if(gameAction == 6) {
                        this.selectTarget(this.menuMode, true);
                     } else if(keyCode == -7) {
                        this.redraw = false;
                        this.resetSelection();
                        unnamed.GameEngine.messages.addElement(unnamed.GameEngine.menuStack.peek());
                        this.pendingAction = "";
                     }
                  } else {
                     // Confirm sends pendingAction plus the selected id, for example "attack " and
                     // id 12 give "attack 12". In the pet round the turn is also marked done
                     // before endTurn clears autoFighting.
                     target = (Combatant)this.persons.elementAt(this.targetIndex);
                     unnamed.GameEngine.send(new StringBuffer().append(this.pendingAction).append(target.id).toString());
                     if(this.autoFighting) {
                        unnamed.GameEngine.battleStatus = 1;
                     }

                     this.resetSelection();
                     this.redraw = false;
                     unnamed.GameEngine.menuStack.removeAllElements();
                     this.endTurn();
                  }
               }
            }
         } else {
            // keys 1, 3 and 7 are sent to the server as shortcut keys
            unnamed.GameEngine.send(new StringBuffer().append("\u001cf").append(String.valueOf(digit)).toString());
         }

         // Every key is reported as consumed with the same -1000 value.
         return -1000;
      }
   }

   /**
    * Processes a queue of server items in place. Array items are skipped and left alone. A result
    * of 0 leaves the string and moves to the next index. A result of 1 removes it and rechecks the
    * same index, which now holds the next item. A result of -2 leaves the string in the vector and
    * returns -2 at once. Example: ["<r>fight", "x", "<r>walk"] removes the first, skips "x" and
    * returns -2 with "<r>walk" still queued.
    */
   public final byte handleItems(Vector items) {
      int index = 0;
      Object item = null;

      while(true) {
         while(index < items.size()) {
            item = items.elementAt(index);
            byte result = 0;
            if(!item.getClass().isArray()) {
               result = this.handleCommand((String)item);
            }

            if(result != 0) {
               // -2 keeps the leaving command in the vector so the caller can still see it after
               // the battle screen stops.
               if(items.size() > index && result != -2) {
                  items.removeElementAt(index);
               }

               if(result >= 0) {
                  continue;
               }

               return result;
            }

            ++index;
         }

         return 0;
      }
   }

   public final void paint(Graphics g) {
      // The delay only counts while auto battle is off, so an auto battle never reopens the menu
      // this way.
      if(this.delayTimer > 0 && !unnamed.GameEngine.autoBattle) {
         --this.delayTimer;
         if(this.delayTimer == 0) {
            this.menuCursor = 0;
            this.countdown = 25;
            this.redraw = true;
            this.delayTimer = -1;
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      unnamed.GameEngine.drawBackground(g);
      unnamed.GameEngine.util.drawBox(g, this.titleX - 4, this.titleY - 4, unnamed.GameEngine.width - this.titleX + 4, unnamed.GameEngine.height - this.titleY + 4);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates are the image's top-left
      // corner.
      g.drawImage(this.titleImage, this.titleX, this.titleY, 20);
      this.drawPersons(g, this.persons);
      int index = 0;
      int count = this.actions.size();
      // One result per action that existed before running: 0 keeps it, 1 removes it, and 2 clears
      // the whole queue.
      byte[] results = new byte[count];

      // run every action whose start time has been reached
      ActionCommand action;
      while(index < count) {
         action = (ActionCommand)this.actions.elementAt(index);
         if(action.startTime > unnamed.GameEngine.tick) {
            break;
         }

         results[index] = this.runAction(g, action);
         ++index;
      }

      // Removal runs backwards so that removing one element does not shift the indices of entries
      // not yet visited. A result of 2 empties the queue, including actions that have not run yet,
      // and ends the pass.
      index = count - 1;

      while(index >= 0) {
         if(results[index] != 0) {
            if(results[index] == 2) {
               this.actions.removeAllElements();
               break;
            }

            this.actions.removeElementAt(index);
         }

         --index;
      }

      count = this.effects.size();

      // The loop runs backwards so effects can be removed while iterating; as a result, older
      // effects are drawn last and appear on top.
      for(index = count - 1; index >= 0; --index) {
         VisualEffect effect;
         if((effect = (VisualEffect)this.effects.elementAt(index)).draw(g, unnamed.GameEngine.tick)) {
            this.effects.removeElementAt(index);
         }
      }

      if(unnamed.GameEngine.autoBattle) {
         g.setClip(0, 0, unnamed.GameEngine.width, unnamed.GameEngine.height);
         g.drawImage(this.autoIcon, unnamed.GameEngine.width / 2 - 52, unnamed.GameEngine.topMargin, 20);
      } else {
         if(this.countdown >= 0) {
            // The icon frame cycles through 36 to 39 with the tick, beside the number.
            unnamed.GameEngine.util.drawIcon(g, this.screenWidth / 2 - 17, this.screenHeight - 16, 36 + unnamed.GameEngine.tick % 4);
            unnamed.GameEngine.util.drawCounter(g, this.screenWidth / 2, this.screenHeight - 13, String.valueOf(this.countdown), 0);
            if(unnamed.GameEngine.tick % 7 == 0) {
               // The count drops only on paints where tick is a multiple of 7, so going from 25 to
               // -1 takes 26 such paints.
               --this.countdown;
            }

            if(this.countdown < 0) {
               // Time-out cancels target selection only; menuCursor is left as it is.
               this.resetSelection();
            }
         }

         if(this.menuCursor >= 0 && this.menuCursor < 4) {
            unnamed.GameEngine.util.drawPanel(g, this.screenWidth / 2 - 40, this.screenHeight / 2 - 64);
            // Rows are 24 pixels apart from the panel's top row, so row 2 sits at screenHeight / 2
            // + 8.
            unnamed.GameEngine.util.drawCursor(g, this.screenWidth / 2 - 33, this.screenHeight / 2 - 40 + 24 * this.menuCursor, 1);
            unnamed.GameEngine.util.drawButtons(g, "\u786e\u5b9a", (String)null, false);
            if(this.autoFighting) {
               unnamed.GameEngine.drawText(g, 0, 0, "选择副官的动作", 16777215, 20);
            }
         }

         // Target selection shows both soft-key labels, confirm and back, matching the -6 and -7
         // handling in handleKey.
         if(this.menuMode >= 0) {
            unnamed.GameEngine.util.drawButtons(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
         }

      }
   }

   /**
    * Returns 1 for a command it handled, 0 for one it does not recognise, and -2 for "<r>walk" and
    * "<r>follow", which leave the battle. Prefixes are tested in order. Offsets into the command
    * count from the start of the prefix: a fixed-length prefix is read at fixed character
    * positions, sometimes after one separator character.
    */
   private byte handleCommand(String command) {
      // A server action ends input: the menu, countdown and any target selection close, and the
      // parsed action is timed from the current tick.
      if(command.startsWith("<r>act")) {
         this.redraw = false;
         unnamed.GameEngine.battleStatus = -1;
         this.menuCursor = -1;
         this.countdown = -1;
         ActionCommand action;
         (action = new ActionCommand()).parse(command, unnamed.GameEngine.tick);
         this.actions.addElement(action);
         if(this.menuMode != -1) {
            this.resetSelection();
         }

         return 1;
      } else if(command.equals("<r>fight")) {
         this.countdown = 25;
         this.menuCursor = 0;
         this.redraw = true;
         unnamed.GameEngine.battleStatus = -1;
         return 1;
      } else if(command.startsWith("<r>fmenu")) {
         this.menuCursor = 0;
         this.redraw = true;
         unnamed.GameEngine.menuStack.removeAllElements();
         return 1;
      } else if(command.startsWith("<r>cnt")) {
         unnamed.GameEngine.counting = false;
         unnamed.GameEngine.battleStatus = -1;
         return 1;
      } else {
         Combatant person;
         if(command.startsWith("<r>select")) {
            // Character 9 is the mode digit, character 10 is skipped, and the command text starts
            // at 11. For example "<r>select1,cast 3" gives mode 1 and pendingAction "cast 3 ".
            // Modes 2 and 3 need no target and are sent at once.
            this.menuMode = (byte)(command.charAt(9) - 48);
            if(this.menuMode != 2 && this.menuMode != 3) {
               this.pendingAction = new StringBuffer().append(command.substring(11)).append(" ").toString();
               this.redraw = true;
               this.targetIndex = 0;
               // If no combatant fits the mode, selection falls back to the main menu and a "no
               // suitable target" line is queued.
               if(this.selectTarget(this.menuMode, true) == null) {
                  this.menuCursor = 0;
                  this.pendingAction = null;
                  unnamed.GameEngine.messages.addElement("<pmg>没有合适的对象");
               }
            } else {
               unnamed.GameEngine.send(command.substring(11));
               this.menuMode = -1;
               this.endTurn();
            }

            return 1;
         } else {
            if(command.startsWith("<r>step")) {
               if((person = this.findPerson(Integer.parseInt(command.substring(8)))) != null) {
                  // facing * -2 + 1 is 1 for facing 0 and -1 for facing 1, so the combatant stands
                  // 16 pixels from home toward the opposite side.
                  person.x = person.homeX + 16 * (person.facing * -2 + 1);
               }

               return 1;
            } else if(command.startsWith("<r>lm")) {
               // Tokens start after "<r>lm" and one separator: id, current hp, max hp.
               unnamed.GameEngine.util.setTokens(command, 6, ",");
               if((person = this.findPerson(Integer.parseInt(unnamed.GameEngine.util.nextToken()))) != null) {
                  person.hp = Integer.parseInt(unnamed.GameEngine.util.nextToken());
                  person.maxHp = Integer.parseInt(unnamed.GameEngine.util.nextToken());
               }

               return 1;
            } else {
               if(command.startsWith("<r>auto")) {
                  // Character 8 follows "<r>auto" and one separator; turning auto on also closes
                  // the menu and any target selection.
                  if(command.charAt(8) == '1') {
                     unnamed.GameEngine.autoBattle = true;
                     unnamed.GameEngine.chat.showMessage("<msg>开始自动战斗");
                     this.menuCursor = -1;
                     this.menuMode = -1;
                  } else {
                     unnamed.GameEngine.autoBattle = false;
                     unnamed.GameEngine.chat.showMessage("<msg>自动战斗已经关闭");
                  }

                  return 1;
               }

               // leaving the battle: hand over to the scene transition
               if(command.startsWith("<r>walk")) {
                  unnamed.GameEngine.transition = new SceneTransition();
                  System.gc();
                  return -2;
               }

               if(command.startsWith("<r>follow")) {
                  unnamed.GameEngine.transition = new SceneTransition();
                  System.gc();
                  return -2;
               }

               if(command.startsWith("<r>person")) {
                  this.persons.addElement(this.parsePerson(command));
                  return 1;
               }

               if(command.startsWith("<r>skill")) {
                  // "<r>skill" is 8 characters, so anything shorter than 10 has no name after the
                  // separator; the name starts at index 9.
                  if(command.length() < 10) {
                     this.skillName = null;
                  } else {
                     this.skillName = command.substring(9);
                  }

                  return 1;
               }

               if(command.startsWith("<r>item")) {
                  if(command.length() < 9) {
                     this.itemName = null;
                  } else {
                     this.itemName = command.substring(8);
                  }

                  return 1;
               }

               if(command.startsWith("<r>ownpet")) {
                  // The slot digit directly follows "<r>ownpet", with no separator.
                  this.ownPetSlot = command.charAt(9) - 48;
                  return 1;
               }

               if(command.startsWith("<r>peti")) {
                  if(command.length() >= 8) {
                     command.substring(7);
                  }

                  return 1;
               }

               if(command.startsWith("<r>pets")) {
                  // The pet name starts right after the 7-character "<r>pets", with no separator;
                  // "<r>pets" alone clears it.
                  if(command.length() < 8) {
                     this.petName = null;
                  } else {
                     this.petName = command.substring(7);
                  }

                  return 1;
               }

               if(command.startsWith("<r>endfight")) {
                  this.fightEnded = true;
                  return 1;
               }
            }

            // Unrecognised commands stay in the caller's vector for other handlers.
            return 0;
         }
      }
   }

   /**
    * Three outcomes: a finished pet round clears autoFighting; a finished player round with a pet
    * opens the pet round at row 0 with no prefix; a finished round without a pet marks the turn
    * done. For example, with ownPetSlot 2, attacking opens the pet round, and the pet's
    * confirmation sets battleStatus 1 and then clears autoFighting here.
    */
   private void endTurn() {
      if(this.autoFighting) {
         this.autoFighting = false;
      } else if(this.ownPetSlot > 0) {
         this.autoFighting = true;
         this.pendingAction = null;
         this.menuCursor = 0;
      } else {
         unnamed.GameEngine.battleStatus = 1;
      }

   }

   /**
    * Reads a "<r>person" command. Characters 10 to 12 give side, row count and row, and comma
    * tokens from index 15 give label, sprite name, id, hp, max hp and a "1" highlighted flag. A
    * label starting with ":" loses that character and places the combatant 20 pixels further in
    * and down.
    */
   private Combatant parsePerson(String command) {
      Combatant person;
      (person = new Combatant()).active = true;
      unnamed.GameEngine.util.setTokens(command, 15, ",");
      String label = unnamed.GameEngine.util.nextToken();
      person.spriteName = unnamed.GameEngine.util.nextToken();
      person.id = (short)Integer.parseInt(unnamed.GameEngine.util.nextToken());
      person.hp = Integer.parseInt(unnamed.GameEngine.util.nextToken());
      person.maxHp = Integer.parseInt(unnamed.GameEngine.util.nextToken());
      person.highlighted = "1".equals(unnamed.GameEngine.util.nextToken());
      person.setText(label, 1000);
      // 16777215 is 0xFFFFFF, white, for the name text.
      person.colors[0] = 16777215;
      if(person.texts[0].startsWith(":")) {
         person.texts[0] = person.texts[0].substring(1);
         person.flipped = true;
      }

      // characters 10..12: side, number of rows, row
      int row = command.charAt(12) - 48;
      int rowCount = command.charAt(11) - 48;
      if(command.charAt(10) == '0') {
         person.facing = 0;
         person.walkStep = 6;
         person.homeX = 24;
         // Rows split the height evenly: height 208, 3 rows and row 2 give 208 / 4 * 2 = 104.
         person.homeY = this.screenHeight / (rowCount + 1) * row;
         if(person.flipped) {
            person.homeX += 20;
            person.homeY += 20;
         }
      } else {
         person.facing = 1;
         person.walkStep = 4;
         // Right-side combatants are anchored 40 pixels from the right edge, facing 1.
         person.homeX = this.screenWidth - 40;
         person.homeY = this.screenHeight / (rowCount + 1) * row;
         if(person.flipped) {
            person.homeX -= 20;
            person.homeY += 20;
         }
      }

      // Each combatant starts at its home position; actions and "<r>step" move x and y away from
      // it later.
      person.x = person.homeX;
      person.y = person.homeY;
      return person;
   }

   /**
    * Draws each active combatant that has a loadable animation; one without an animation is
    * skipped entirely, name included. Bars sit beside the sprite on the side facing the middle of
    * the screen.
    */
   private void drawPersons(Graphics g, Vector list) {
      for(int index = 0; index < list.size(); ++index) {
         Combatant person = (Combatant)list.elementAt(index);
         int drawX = person.x;
         int drawY = person.y + 4;
         if(person.active) {
            FrameAnimation animation = null;
            if(person.spriteName != null) {
               animation = Combatant.loadAnimation(person.spriteName);
            }

            if(animation == null) {
               continue;
            }

            animation.draw(g, person, drawX, drawY, unnamed.GameEngine.tick);
            if(person.highlighted) {
               // Icon 32 is drawn 16 pixels above highlighted combatants, the same flag
               // matchesTarget uses to exclude them from modes 0 and 1.
               unnamed.GameEngine.util.drawIcon(g, drawX, drawY - 16, 32);
            }

            int barX = person.facing == 0?drawX + (person.width / 2 + 8):drawX - (person.width / 2 + 12);
            int barY = drawY - person.height / 2;
            if(this.redraw) {
               if(this.bloodImage == null) {
                  this.bloodImage = unnamed.GameEngine.loadImage("blood");
               }

               // The 22 by 8 clip shows the top-left corner of the image as the frame around both
               // bars.
               g.setClip(barX, barY, 22, 8);
               g.drawImage(this.bloodImage, barX, barY, 20);
               g.setClip(0, 0, unnamed.GameEngine.width, unnamed.GameEngine.height);
               if(person.facing == 0) {
                  // Bar widths are value/5 rounded up, so 100 gives 20 pixels and 1 gives 1. The
                  // image is drawn 20 pixels to the left so the clip shows another part of it than
                  // the frame. Right-facing bars are right-aligned in the 20 pixel frame: hp 50
                  // gives width 10 starting at barX + 11.
                  g.setClip(barX + 1, barY, (person.hp + 4) / 5, 3);
                  g.drawImage(this.bloodImage, barX - 20, barY, 20);
               } else {
                  g.setClip(barX + (20 - (person.hp + 4) / 5) + 1, barY, (person.hp + 4) / 5, 3);
                  g.drawImage(this.bloodImage, barX + (20 - (person.hp + 4) / 5) - 20, barY, 20);
               }

               if(person.facing == 0) {
                  // The max hp bar uses the same width rule on the row 4 pixels lower; the image
                  // is still placed at barY, so the clip shows the image's rows 4 to 6.
                  g.setClip(barX + 1, barY + 4, (person.maxHp + 4) / 5, 3);
                  g.drawImage(this.bloodImage, barX - 20, barY, 20);
               } else {
                  g.setClip(barX + (20 - (person.maxHp + 4) / 5) + 1, barY + 4, (person.maxHp + 4) / 5, 3);
                  g.drawImage(this.bloodImage, barX + (20 - (person.maxHp + 4) / 5) - 20, barY, 20);
               }
            }

            // Selected combatants get arrow icon 40 or 41, depending on which side they stand on.
            if(person.selected) {
               barY -= 2;
               if(person.facing == 0) {
                  unnamed.GameEngine.util.drawIcon(g, barX + 10, barY, 40);
               } else {
                  unnamed.GameEngine.util.drawIcon(g, barX, barY, 41);
               }
            }

            // In layoutMode 3 only the selected combatant shows its name.
            if(unnamed.GameEngine.layoutMode != 3 || person.selected) {
               int nameX = person.x + person.width / 2 - person.textWidths[0] / 2;
               // The name is centred over the sprite and pushed left to keep 5 pixels from the
               // right edge; there is no clamp on the left.
               if(nameX + person.textWidths[0] > unnamed.GameEngine.width - 5) {
                  nameX = unnamed.GameEngine.width - person.textWidths[0] - 5;
               }

               int nameY = person.y - person.height - unnamed.GameEngine.topMargin;
               // A black copy one pixel down and right is drawn first as a shadow.
               unnamed.GameEngine.drawText(g, nameX + 1, nameY + 1, person.texts[0], 0, 20);
               unnamed.GameEngine.drawText(g, nameX, nameY, person.texts[0], person.colors[0], 20);
            }
         }
      }

   }

   /**
    * Clears every selected flag, then searches in the given direction for a combatant matching
    * mode, wrapping once. The current index is tried last, so a single match stays selected.
    * Example: four persons, targetIndex 2, forward, matches at 0 and 2: index 3 is checked, then 0
    * is chosen. With no match it returns null, leaves targetIndex as it was, and nothing stays
    * selected.
    */
   private Combatant selectTarget(int mode, boolean forward) {
      Object previous = null;
      int count = this.persons.size();

      int index;
      Combatant person;
      for(index = 0; index < count; ++index) {
         (person = (Combatant)this.persons.elementAt(index)).selected = false;
      }

      // search from the current target onwards, wrapping around once
      if(forward) {
         for(index = this.targetIndex + 1; index < count; ++index) {
            person = (Combatant)this.persons.elementAt(index);
            if(this.matchesTarget(mode, person)) {
               this.targetIndex = (byte)index;
               person.selected = true;
               return person;
            }
         }

         for(index = 0; index <= this.targetIndex; ++index) {
            person = (Combatant)this.persons.elementAt(index);
            if(this.matchesTarget(mode, person)) {
               this.targetIndex = (byte)index;
               person.selected = true;
               return person;
            }
         }
      } else {
         for(index = this.targetIndex - 1; index >= 0; --index) {
            person = (Combatant)this.persons.elementAt(index);
            if(this.matchesTarget(mode, person)) {
               this.targetIndex = (byte)index;
               person.selected = true;
               return person;
            }
         }

         for(index = count - 1; index >= this.targetIndex; --index) {
            person = (Combatant)this.persons.elementAt(index);
            if(this.matchesTarget(mode, person)) {
               this.targetIndex = (byte)index;
               person.selected = true;
               return person;
            }
         }
      }

      return null;
   }

   private boolean matchesTarget(int mode, Combatant person) {
      // Sides follow facing: 0 is the left side and 1 the right side, as set by parsePerson.
      if(mode == 0) {
         if(person.facing == 0 && !person.highlighted) {
            return true;
         }
      } else if(mode == 1) {
         if(person.facing == 1 && !person.highlighted) {
            return true;
         }
      } else if(mode == 5) {
         if(person.id == this.targetId) {
            return true;
         }
      } else if(mode == 6 && person.facing == 0 && person.highlighted) {
         return true;
      }

      return false;
   }

   /**
    * Plays one queued action on the current paint. It returns 0 to keep it, 1 when finished, and 2
    * for the round end. Effects are created on the first paint that reaches them; each helper then
    * nulls the field it used on the action, so an effect is not added again on later paints.
    */
   private byte runAction(Graphics g, ActionCommand action) {
      if(this.spriteSheet == null) {
         byte[] sheetData = unnamed.GameEngine.readBytes("/c/a.a2");
         this.spriteSheet = new SpriteSheet(sheetData, "/c/a.a2");
         byte[] animationData = unnamed.GameEngine.readBytes("/c/9.chj");
         this.spriteSheet.animations = new FrameAnimation(animationData, "/c/9.ch");
      }

      if(unnamed.GameEngine.tick >= action.startTime) {
         int elapsed = unnamed.GameEngine.tick - action.startTime;
         Combatant actor;
         Combatant target;
         // action kinds are the characters '0' to '9'
         if(action.kind == 48) {
            actor = this.findPerson(action.actorId);
            // On each paint while elapsed is below 2, the actor moves 8 pixels toward its own
            // screen edge.
            if(elapsed < 2) {
               if(actor.facing == 0) {
                  actor.x -= 8;
               } else {
                  actor.x += 8;
               }
            }

            if(action.text != null) {
               this.addTextEffect(actor, action);
            }

            if(action.icon != null) {
               this.addIconEffect(actor, action);
            }

            if(action.payload != null) {
               this.addItemEffect(actor, action);
            }

            // The actor is put back 16 pixels in front of home once elapsed reaches 4. This only
            // happens when there is an animation; without one the action ends at elapsed 2.
            if(elapsed >= 4) {
               actor.x = actor.homeX + (actor.facing * -2 + 1) * 16;
               actor.y = actor.homeY;
            }

            if(action.animation != null) {
               // drawAction returns above 0 when the animation has finished, and that ends the
               // action.
               if(this.spriteSheet.drawAction(g, action.animation, actor.facing, actor.x, actor.y, actor.x, actor.y, action.startTime, unnamed.GameEngine.tick) > 0) {
                  return 1;
               }
            } else if(elapsed >= 2) {
               return 1;
            }
         } else if(action.kind == 49) {
            actor = this.findPerson(action.actorId);
            target = this.findPerson(action.targetId);
            if(elapsed < 4) {
               // Each paint closes a quarter of the remaining gap: a gap of 80 becomes 60, then
               // 45, and so on, until at elapsed 4 the actor snaps 4 pixels in front of the
               // target.
               actor.x += (target.x - actor.x) / 4;
               actor.y += (target.y - actor.y) / 4;
            } else {
               if(actor.facing == 0) {
                  actor.x = target.x - 4;
               } else {
                  actor.x = target.x + 4;
               }

               actor.y = target.y;
            }

            if(action.payload != null) {
               this.addSpeechEffect(actor, action);
            }

            // Once elapsed passes 4, the melee action ends with the actor 16 pixels in front of
            // home.
            if(elapsed > 4) {
               actor.x = actor.homeX + (actor.facing * -2 + 1) * 16;
               actor.y = actor.homeY;
               return 1;
            }
         } else {
            if(action.kind == 50) {
               actor = this.findPerson(action.actorId);
               if(action.payload != null) {
                  this.addItemEffect(actor, action);
               }

               // Text from this kind waits until elapsed passes 2, while items and icons appear at
               // once.
               if(elapsed > 2 && action.text != null) {
                  this.addTextEffect(actor, action);
               }

               if(action.icon != null) {
                  this.addIconEffect(actor, action);
               }

               if(this.spriteSheet.drawAction(g, action.animation, actor.facing, actor.x, actor.y, actor.x, actor.y, action.startTime, unnamed.GameEngine.tick) > 0) {
                  return 1;
               }
            } else if(action.kind == 51) {
               actor = this.findPerson(action.actorId);
               int fromX = actor.x;
               int fromY = actor.y;
               int offsetX = 0;
               int offsetY = 0;
               Object other = null;
               int toX;
               int toY;
               // targetId -1 fires toward the actor's own side and 0 toward the far side, both at
               // half screen height; any other id flies to that combatant.
               if(action.targetId == -1) {
                  if(actor.facing == 0) {
                     toX = 32;
                  } else {
                     toX = this.screenWidth - 32;
                  }

                  toY = fromY = this.screenHeight / 2;
               } else if(action.targetId == 0) {
                  if(actor.facing == 0) {
                     toX = this.screenWidth - 32;
                  } else {
                     toX = 32;
                  }

                  toY = fromY = this.screenHeight / 2;
               } else {
                  target = this.findPerson(action.targetId);
                  toX = target.x;
                  toY = target.y;
               }

               if(action.payload != null) {
                  this.addSpeechEffect(actor, action);
               }

               if(this.spriteSheet.drawAction(g, action.animation, actor.facing, fromX, fromY, toX, toY, action.startTime, unnamed.GameEngine.tick) > 0) {
                  return 1;
               }
            } else {
               // Kinds '4' and '5' set or clear the highlighted flag and finish at once.
               if(action.kind == 52) {
                  (actor = this.findPerson(action.actorId)).highlighted = true;
                  return 1;
               }

               if(action.kind == 53) {
                  (actor = this.findPerson(action.actorId)).highlighted = false;
                  return 1;
               }

               if(action.kind == 54) {
                  if((actor = this.findPerson(action.actorId)) != null) {
                     actor.x = actor.homeX + 16 * (actor.facing * -2 + 1);
                  }

                  return 1;
               }

               // Kinds '7' and '8' null the payload after use, so a repeated run adds nothing.
               if(action.kind == 55) {
                  this.addCenterEffect(action);
                  action.payload = null;
                  return 1;
               }

               if(action.kind == 56) {
                  unnamed.GameEngine.messages.addElement(action.payload);
                  action.payload = null;
                  return 1;
               }

               if(action.kind == 57) {
                  // end of the round: everyone returns to their place
                  int count = this.persons.size();

                  for(int index = 0; index < count; ++index) {
                     Combatant person;
                     (person = (Combatant)this.persons.elementAt(index)).x = person.homeX;
                     person.y = person.homeY;
                  }

                  if(!this.fightEnded) {
                     // Unless the fight has ended, the menu reopens six delay steps later and hp
                     // bars are shown again.
                     this.delayTimer = 6;
                     this.redraw = true;
                  }

                  unnamed.GameEngine.send("eft");
                  // Returning 2 makes paint clear the whole action queue after this round-end
                  // action.
                  return 2;
               }
            }
         }
      }

      return 0;
   }

   private void addTextEffect(Combatant person, ActionCommand action) {
      VisualEffect effect;
      (effect = new VisualEffect()).type = 2;
      effect.content = action.text;
      effect.duration = 4;
      effect.x = person.x - 8;
      effect.y = person.y - person.height - 8;
      effect.textY = effect.y - 4;
      effect.targetX = effect.x;
      effect.style = 2;
      this.effects.addElement(effect);
      action.text = null;
   }

   /**
    * Same placement as addTextEffect, but type 1 shows action.icon.
    */
   private void addIconEffect(Combatant person, ActionCommand action) {
      VisualEffect effect;
      (effect = new VisualEffect()).type = 1;
      effect.content = action.icon;
      effect.duration = 4;
      effect.x = person.x - 8;
      effect.y = person.y - person.height - 8;
      effect.textY = effect.y - 4;
      effect.targetX = effect.x;
      effect.style = 2;
      this.effects.addElement(effect);
      action.icon = null;
   }

   /**
    * The effect is sized by measure() first, so the right-side placement can align it 10 pixels
    * from the right edge; the left side starts at x 0.
    */
   private void addItemEffect(Combatant person, ActionCommand action) {
      VisualEffect effect;
      (effect = new VisualEffect()).payload = action.payload;
      effect.measure();
      if(person.facing == 0) {
         effect.x = 0;
      } else {
         effect.x = unnamed.GameEngine.width - effect.width - 10;
      }

      effect.y = person.y - person.height;
      effect.duration = 4;
      this.effects.addElement(effect);
      action.payload = null;
   }

   /**
    * Style 3 with motion from one third to two thirds of the width, pointing from the speaker's
    * side toward the other side.
    */
   private void addSpeechEffect(Combatant person, ActionCommand action) {
      VisualEffect effect;
      (effect = new VisualEffect()).payload = action.payload;
      effect.measure();
      if(person.facing == 0) {
         effect.x = this.screenWidth / 3;
         effect.targetX = this.screenWidth / 3 * 2;
      } else {
         effect.x = this.screenWidth / 3 * 2;
         effect.targetX = this.screenWidth / 3;
      }

      effect.style = 3;
      effect.duration = 4;
      this.effects.addElement(effect);
      action.payload = null;
   }

   /**
    * Centred horizontally from its measured width, and a quarter of the way down the screen.
    */
   private void addCenterEffect(ActionCommand action) {
      VisualEffect effect;
      (effect = new VisualEffect()).payload = action.payload;
      effect.measure();
      effect.x = this.screenWidth / 2 - effect.width / 2;
      effect.targetX = effect.x;
      effect.y = this.screenHeight / 4;
      effect.textY = effect.y;
      effect.duration = 4;
      effect.style = 0;
      this.effects.addElement(effect);
      action.payload = null;
   }

   // returns the last person when no id matches
   private Combatant findPerson(int id) {
      // Linear scan of persons; null comes back only when the list is empty.
      Combatant person = null;
      int count = this.persons.size();

      for(int index = 0; index < count; ++index) {
         person = (Combatant)this.persons.elementAt(index);
         if(id == person.id) {
            break;
         }
      }

      return person;
   }

   /**
    * Ends target selection: menuMode becomes -1 and every selected flag is cleared, while
    * targetIndex and menuCursor are kept.
    */
   private void resetSelection() {
      this.menuMode = -1;
      Object previous = null;
      int count = this.persons.size();

      for(int index = 0; index < count; ++index) {
         Combatant person;
         (person = (Combatant)this.persons.elementAt(index)).selected = false;
      }

   }

   /**
    * Repeats the class registration done by the static initialiser, for callers that need it
    * explicitly.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("OO00OO");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
