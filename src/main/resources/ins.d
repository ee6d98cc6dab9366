Collect every ball on the field and keep away from the defenders.
Move with the arrow keys or 2, 4, 6 and 8. Keys 1, 3, 7 and 9 run diagonally. Walls and the edges of the field stop you.
Each ball scores 40 points if you reach it within 3 seconds, 10 within 6 seconds and 5 after that. Every ball brings a new ball and one more defender.
Every few balls a bonus appears. It gives 30 points and a power-up for about 6 seconds: slow enemies, tackle them (touch a defender to remove it for 40 points), double points, or speed boots.
Touching a defender costs a life. You start with 3 lives, and losing the last one ends the game. Press fire to go on after a lost life.
Clear all balls to finish the level. Finishing levels 2, 5, 8 and so on gives an extra life, up to 3. Each level brings more balls and another wall layout.
Either soft key pauses the game. From the pause menu you can resume, start over, change the options, or save and quit. Continue in the main menu picks up a saved game.
A game that ranks enters the high scores: pick letters with the arrows, fire adds one, the left soft key deletes, the right one confirms.
